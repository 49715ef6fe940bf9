package com.talrizo.core.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread (post) or on a background pool (execute).
 */
public class BackgroundTask {

    private static Handler handler;
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Runs the task on the main thread: at once when called there, else posted. */
    public static void post(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler().post(task);
        }
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        handler().postDelayed(task, delayMillis);
    }

    public static void cancel(Runnable task) {
        handler().removeCallbacks(task);
    }

    /** Runs the task off the main thread. */
    public static void execute(Runnable task) {
        pool.execute(task);
    }

    public static void execute(final Runnable task, long delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(task);
            }
        }, delayMillis);
    }
}
