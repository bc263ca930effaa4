package com.reyun.solar.engine.identifier.gaid;

import android.content.Context;

/**
 * Calls the advertising-id client by reflection, so apps without it still run.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * @return AdvertisingIdClient.getAdvertisingIdInfo(context)
     */
    public static Object getAdvertisingInfoObject(Context context) throws Exception {
        // Class.forName throws ClassNotFoundException where the ads library is absent.
        Class<?> clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        // The receiver is null because getAdvertisingIdInfo is static.
        return clazz.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
    }

    /**
     * Calls target's public method of that name whose parameters are the classes of args (null: no
     * arguments).
     */
    public static Object invokeInstanceMethod(Object target, String methodName, Object[] args) throws Exception {
        // Parameter types come from the runtime classes of args, so args must hold no null
        // element.
        Class<?>[] types = new Class<?>[args == null ? 0 : args.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = args[i].getClass();
        }
        return target.getClass().getMethod(methodName, types).invoke(target, args);
    }
}
