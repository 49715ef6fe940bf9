/*
 * Keeps one Handler on the main looper and posts tasks to it; any thread may call post or
 * postDelayed.
 */
package com.talrizo.core.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, now or after a delay. Work off the main thread goes to TaskRunner.
 */
public class BackgroundTask {

    private static Handler handler;

    private static synchronized Handler handler() {
        // Made on first use, and made again if it is not bound to the main looper; the lock keeps
        // two threads from each making one.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Runs the task on the main thread, after what the main thread is doing now. */
    public static void post(Runnable task) {
        handler().post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        handler().postDelayed(task, delayMillis);
    }

}
