/*
 * Schedules delayed callbacks on one daemon thread, keyed by timer id in a concurrent map. A task
 * removes its own entry before calling its listener, and unregisterTimer cancels a task that has
 * not yet run.
 */
package com.reyun.solar.engine.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs delayed tasks by id on its own thread. Registering an id again replaces its pending task.
 */
public class SeTimer {

    public interface OnTimerListener {
        void onTimer(String timerID);
    }

    /**
     * The thread is a daemon, so pending timers do not keep the process alive.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "se-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();

    public void registerTimer(String timerID, long delayMs, OnTimerListener listener) {
        ScheduledFuture<?> future = executor.schedule(() -> {
            timers.remove(timerID);
            listener.onTimer(timerID);
        }, delayMs, TimeUnit.MILLISECONDS);
        // The new task is scheduled before the old one is cancelled. cancel(false) does not
        // interrupt an old task that is already running.
        ScheduledFuture<?> old = timers.put(timerID, future);
        if (old != null) {
            old.cancel(false);
        }
    }

    public void unregisterTimer(String timerID) {
        ScheduledFuture<?> future = timers.remove(timerID);
        if (future != null) {
            future.cancel(false);
        }
    }
}
