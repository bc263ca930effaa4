package com.reyun.solar.engine.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared background executor. Its tasks may block (GAID and referrer look-ups), so it
 * grows a thread per waiting task.
 */
public final class ExecutorManager {
    /**
     * Unbounded, so a burst of blocking tasks makes a burst of threads. Daemon threads never keep
     * the process alive.
     */
    private static final ExecutorService COMMON = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "se-common");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorManager() {
    }

    public static void executorCommon(Runnable runnable) {
        COMMON.execute(runnable);
    }
}
