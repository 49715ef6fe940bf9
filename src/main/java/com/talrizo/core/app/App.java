/*
 * Stores itself in a static field and marks first starts in the "app" preferences. It then starts
 * AppManager, which tracks the activities.
 */
package com.talrizo.core.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application: keeps itself as the app-wide context and starts the app manager.
 */
public class App extends Application {

    private static App instance;

    private boolean freshStart;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before AppManager.init so that any code reached from init can already use
        // getInstance.
        instance = this;
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        // Read before the flag is written, so only a start that finds no flag sees true; the next
        // launch reads true and gets false.
        freshStart = !prefs.getBoolean("started", false);
        prefs.edit().putBoolean("started", true).apply();
        AppManager.getInstance().init(this);
    }

    public Context getContext() {
        return getApplicationContext();
    }

    /** True on the first start after install or after the app's data was cleared. */
    public boolean isFreshStart() {
        return freshStart;
    }
}
