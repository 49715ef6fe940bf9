/*
 * Works in the device's default time zone, through Calendar.
 */
package com.talrizo.core.util;

import android.content.Context;

import java.util.Calendar;

/**
 * Days of times.
 */
public class DateUtil {

    /** The start (midnight) of the day of the time. */
    public static long getDateMillis(long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        // Clears hour, minute, second and millisecond, so 14:35 on a day becomes 00:00 of that
        // day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Days from today to the day of dateMillis: 0 for today, -1 for yesterday. */
    public static int getDayDistance(Context context, long dateMillis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(getDateMillis(dateMillis));
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(getDateMillis(System.currentTimeMillis()));
        int distance = 0;
        // Steps one calendar day at a time from the earlier midnight: a time from yesterday takes
        // one step and gives -1, and one two days ahead gives 2; counting calendar days keeps a
        // 23- or 25-hour day as one.
        while (day.before(today)) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            distance--;
        }
        while (day.after(today)) {
            day.add(Calendar.DAY_OF_MONTH, -1);
            distance++;
        }
        return distance;
    }
}
