/*
 * Wraps a one-thread ScheduledThreadPoolExecutor, so delayed tasks run one at a time in order of
 * their due time. A slow task holds back the ones due after it.
 */
package com.reyun.solar.engine.identifier.gaid.future;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one after another on a single named worker thread.
 */
public class SingleThreadFutureScheduler {
    private final ScheduledThreadPoolExecutor executor;

    public SingleThreadFutureScheduler(String threadName, boolean isDaemon) {
        // The name and daemon flag set here apply to the one worker thread.
        executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(isDaemon);
            return thread;
        });
    }

    /**
     * get on the returned Future gives the callable's result or rethrows its exception wrapped in
     * an ExecutionException.
     */
    public <R> Future<R> scheduleFutureWithReturn(Callable<R> callable, long delayMs) {
        return executor.schedule(callable, delayMs, TimeUnit.MILLISECONDS);
    }
}
