package com.reyun.solar.engine.network.toolbox;

import com.reyun.solar.engine.network.RequestQueue;

public final class Volley {
    /**
     * One queue for the whole process, so every SDK request shares its four threads.
     */
    private static final RequestQueue COMMON_QUEUE = new RequestQueue();

    private Volley() {
    }

    /**
     * @return the one queue that the SDK's requests share
     */
    public static RequestQueue newCommonRequestQueue() {
        return COMMON_QUEUE;
    }
}
