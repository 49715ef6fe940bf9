/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {

    /** Set once the engine has started. */
    public static boolean JsFrameworkInit = false;

    static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
