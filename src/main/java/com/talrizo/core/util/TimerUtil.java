package com.talrizo.core.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One shared timer thread for delayed and repeated tasks.
 */
public class TimerUtil {

    private static final Timer timer = new Timer("TimerUtil", true);

    public static void schedule(TimerTask task, long delay) {
        timer.schedule(task, delay);
    }

    public static void schedule(TimerTask task, long delay, long period) {
        timer.schedule(task, delay, period);
    }
}
