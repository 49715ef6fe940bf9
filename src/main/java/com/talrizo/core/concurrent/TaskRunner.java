/*
 * Two static executors: runAsync hands tasks to a cached pool that adds threads as needed.
 * runAsyncWrite uses one single-thread executor, so write tasks run one at a time in the order
 * they were submitted.
 */
package com.talrizo.core.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread: any task on a shared pool, and writes one after another on a
 * single queue so that they never overlap.
 */
public class TaskRunner {

    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final ExecutorService writeQueue = Executors.newSingleThreadExecutor();

    public static void runAsync(Runnable task) {
        pool.execute(task);
    }

    public static void runAsyncWrite(Runnable task) {
        writeQueue.execute(task);
    }
}
