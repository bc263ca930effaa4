/*
 * Reads the device advertising ID and its limit-tracking flag by reflection, off the caller's
 * thread, trying again with longer waits. getGaidByAdvert first checks that the
 * AdvertisingIdClient class can be loaded. It then runs a loop on a common executor for up to
 * maxGetTimes attempts. Each attempt calls getGaidInfoWithTimeout, which hands a reflective lookup
 * to a shared scheduler created on first use and waits at most that attempt's timeout. The first
 * attempt that yields a non-empty ID ends the loop, and the result goes to the listener with
 * timings and the attempt count; otherwise onGetFailed is called.
 */
package com.reyun.solar.engine.identifier.gaid;

import android.content.Context;
import android.os.SystemClock;

import com.reyun.solar.engine.identifier.gaid.future.SingleThreadFutureScheduler;
import com.reyun.solar.engine.utils.ExecutorManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GaidAdvertUtil {
    private static final String TAG = "GaidUtil";
    //最大尝试次数
    private final int maxGetTimes;
    //请求超时时间
    private final long getGaidTimeout;
    private final Context context;
    /**
     * Created once, on first use, under a lock on the class, then reused by every later attempt.
     * It is volatile so the unlocked null check sees a fully built instance.
     */
    private volatile SingleThreadFutureScheduler playAdIdScheduler = null;

    public GaidAdvertUtil(Context context, int maxGetTimes, long getGaidTimeout) {
        this.context = context;
        this.maxGetTimes = maxGetTimes;
        this.getGaidTimeout = getGaidTimeout;
    }

    /**
     * 在新的线程中请求获取 gaid,需要考虑超时的情况
     * @param context 上下文
     * @param timeOut 超时时间 单位：毫秒
     * @return GaidInfo 获取得到的 GaidInfo
     */
    private GaidInfo getGaidInfoWithTimeout(Context context, long timeOut) {
        // The callable returns null on any failure inside it, and the wrapper returns null on a
        // timeout or execution error, so callers see null for every kind of failure.
        return runSyncInPlayAdIdSchedulerWithTimeout(context, new Callable<GaidInfo>() {
            @Override
            public GaidInfo call() {
                try {
                    // 获取advertisingInfo对象
                    Object advertisingInfo = ReflectionUtil.getAdvertisingInfoObject(context);
                    if (advertisingInfo != null) {
                        // 获取advertId
                        String playAdId = getPlayAdId(advertisingInfo);
                        // 获取isLimitAdTrackingEnabled
                        Boolean isLimitAdTrackingEnabled = isPlayTrackingEnabled(advertisingInfo);
                        if (Objects.isNotEmpty(playAdId)) {
                            GaidInfo gaidInfo = new GaidInfo();
                            gaidInfo.gaid = playAdId;
                            if (isLimitAdTrackingEnabled != null) {
                                // isPlayTrackingEnabled has already negated the reported value, so
                                // this second negation stores the service's own limit flag: a
                                // reported true becomes false there and true here. If the flag
                                // could not be read, the field keeps its default.
                                gaidInfo.isGaidLimit = !isLimitAdTrackingEnabled;
                            }
                            gaidInfo.isGaidLimitDesc = gaidInfo.isGaidLimit ? "open" : "close";
                            return gaidInfo;
                        }
                    }
                } catch (Exception e) {
                    SolarEngineLogger.error(TAG, "getGaidInfoWithTimeout error", e);
                }
                //如果在callable里获取gaid相关信息失败，则返回null
                return null;
            }
        }, timeOut);
    }

    /**
     * 获取PlayAdId
     * @param advertisingInfo 实例对象
     */
    private String getPlayAdId(Object advertisingInfo) {
        try {
            // 获取advertId
            return (String) ReflectionUtil.invokeInstanceMethod(advertisingInfo, "getId", null);
        } catch (Throwable throwable) {
            SolarEngineLogger.error(TAG, "getPlayAdId error", throwable);
        }
        return null;
    }

    /**
     * 从依赖中查找AdvertisingIdClient 类是否存在
     * @return true 声明过，false 未声明
     */
    private boolean hasAdvertClazz() {
        try {
            // This only checks that the class loads; a missing class throws
            // ClassNotFoundException, which the catch below turns into false.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * play id builder 反向 limit ad tracking
     */
    private Boolean isPlayTrackingEnabled(Object advertisingInfo) {
        try {
            // 获取isLimitAdTrackingEnabled
            Boolean isLimitAdTrackingEnabled = (Boolean) ReflectionUtil.invokeInstanceMethod(advertisingInfo, "isLimitAdTrackingEnabled", null);
            if (isLimitAdTrackingEnabled != null) {
                return !isLimitAdTrackingEnabled;
            }
        } catch (Throwable throwable) {
            //nothing
        }
        return null;
    }

    /**
     * 在单一线程的线程池中获取 gaid 谷歌广告标识，需要考虑超时问题
     * @param context  上下文信息
     * @param callable 结果
     * @param timeOut  超时时间 单位:毫秒
     */
    private <R> R runSyncInPlayAdIdSchedulerWithTimeout(Context context, Callable<R> callable, long timeOut) {
        if (playAdIdScheduler == null) {
            synchronized (GaidAdvertUtil.class) {
                if (playAdIdScheduler == null) {
                    playAdIdScheduler = new SingleThreadFutureScheduler("PlayAdIdLibrary", true);
                }
            }
        }
        // A delay of 0 schedules the callable to run at once on the shared scheduler.
        Future<R> future = playAdIdScheduler.scheduleFutureWithReturn(callable, 0);
        try {
            // A timeout only ends this wait. The task is not cancelled here, so it may keep
            // running after null has been returned.
            return future.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "runSyncInPlayAdIdSchedulerWithTimeout error", e);
        }
        return null;
    }

    /**
     * 1.查找可用的AdvertisingIdClient类名
     * 2.多次获取gaid，每次将超时时间乘以当前次数，上限为maxGetTimes
     * 3.通过listener回调成功或失败的结果
     */
    public void getGaidByAdvert(OnGetGaidListener listener) {
        SolarEngineLogger.debug(TAG, "getGaidByAdvert start get GAID.");
        //查找是否有AdvertisingIdClient
        if (!hasAdvertClazz()) {
            if (listener != null) {
                listener.onGetFailed("no advertClazz");
            }
            return;
        }
        ExecutorManager.executorCommon(() -> {
            String gaid = "";
            boolean isLimitAdTracking = false;
            //开始请求的时间戳
            long allDuration = SystemClock.elapsedRealtime();
            long currentTimeDuration = 0;
            // times is declared outside the loop so that break keeps its value. For example,
            // success on the second try leaves times at 2, which is reported as getTimes.
            int times = 1;
            /**
             * 每次尝试调用 {@link #getGaidInfoWithTimeout(Context, long)} 获取 gaid, 获取成功则终止循环.
             * 若循环到 {@link #maxGetTimes} 次结束，则本次获取失败
             */
            for (; times <= maxGetTimes; times++) {
                // Each try waits the base timeout times its number: starting at 1000 ms with three
                // tries gives 1000, 2000 and then 3000 ms.
                long timeout = getGaidTimeout * times;
                SolarEngineLogger.debug(TAG, "getGaidByAdvert 第" + times + "次获取 getGaidTimeout:" + timeout + " maxGetTimes:" + maxGetTimes);
                //开始请求的时间戳
                long startTimestamp = SystemClock.elapsedRealtime();
                // A null result or an empty ID falls through to the next attempt with a larger
                // timeout.
                GaidInfo gaidInfo = getGaidInfoWithTimeout(context, timeout);
                if (Objects.isNotNull(gaidInfo) && Objects.isNotEmpty(gaidInfo.gaid)) {
                    //获取完成的时间戳
                    currentTimeDuration = SystemClock.elapsedRealtime() - startTimestamp;
                    gaid = gaidInfo.gaid;
                    isLimitAdTracking = gaidInfo.isGaidLimit;
                    SolarEngineLogger.debug(TAG, "getGaidByAdvert 第" + times + "次获取 获取完成 获取时间:" + currentTimeDuration + " gaid:" + gaid);
                    break;
                }
            }

            if (Objects.isNotEmpty(gaid)) {
                GaidInfo gaidInfo = new GaidInfo();
                gaidInfo.gaid = gaid;
                gaidInfo.isGaidLimitDesc = isLimitAdTracking ? "open" : "close";
                gaidInfo.isGaidLimit = isLimitAdTracking;
                gaidInfo.allDuration = SystemClock.elapsedRealtime() - allDuration;
                gaidInfo.currentTimeDuration = currentTimeDuration;
                gaidInfo.getTimes = times;
                gaidInfo.getType = "2";
                if (Objects.isNotNull(listener)) {
                    listener.onGetSuccess(gaidInfo);
                }
            } else {
                if (Objects.isNotNull(listener)) {
                    // Every failure after the class check ends here with an empty reason, unlike
                    // the "no advertClazz" reason above.
                    listener.onGetFailed("");
                }
            }
        });
    }
}
