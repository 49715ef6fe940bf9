/*
 * Static helpers shared by the module entries, plus an initialized flag for subclasses.
 */
package com.talrizo.core.module;

import android.app.Activity;
import android.content.Context;

import com.talrizo.core.bodymeasure.UserManager;

/**
 * Base of the app's module entry: whether it was set up, and the steps that every module shares.
 */
public class BaseModule {

    /**
     * Static, so it is one flag shared by all modules; nothing here sets it.
     */
    protected static boolean initialized;

    /** Gets the video player ready; the players here need no setup. */
    public static void initVideoSdk(Context context) {
    }

    /** Closes the screen, unless it is the first one of the app's task, which the screens above return to. */
    public static void finishActivity(Activity activity) {
        // The isFinishing check keeps an activity that is already closing from being finished
        // twice.
        if (activity != null && !activity.isFinishing() && !activity.isTaskRoot()) {
            activity.finish();
        }
    }

    /** Ends the user's session; listeners of the logout drop the user's data. */
    public static void clearUserSession(Context context) {
        UserManager.getInstance().logout();
    }
}
