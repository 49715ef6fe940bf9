/*
 * Runs delayed and repeating TimerTasks on one daemon Timer thread, shared by the whole process
 * and created lazily. Both schedule methods create the timer on first use, so calling init
 * beforehand is optional.
 */
package com.talrizo.core.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One shared timer thread for delayed and repeated tasks.
 */
public class TimerUtil {

    /**
     * Guarded by the class lock. The daemon flag means this thread doesn't keep the process alive.
     */
    private static Timer timer;

    /** Starts the timer thread, once. */
    public static synchronized void init() {
        if (timer == null) {
            timer = new Timer("TimerUtil", true);
        }
    }

    public static synchronized void schedule(TimerTask task, long delay) {
        init();
        timer.schedule(task, delay);
    }

    public static synchronized void schedule(TimerTask task, long delay, long period) {
        init();
        timer.schedule(task, delay, period);
    }
}
