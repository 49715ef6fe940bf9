/*
 * Singleton over the SharedPreferences file named settings, opened in the app context taken from
 * AppManager. Every put goes through one shared editor that is created on first use. commit writes
 * at once and apply writes in the background; either one drops the editor, so the next put starts
 * a fresh one. Reads go straight to the preferences, so they do not see puts that were neither
 * committed nor applied.
 */
package com.talrizo.core.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrizo.core.app.AppManager;

/**
 * The app's settings, a key-value store. Values put are kept in memory until commit or apply
 * writes them.
 */
public class SettingsStore {

    private static SettingsStore instance;

    private final Context context;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private SettingsStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Makes the store the app's one; the store opens in the app's context. */
    public void init(Context context) {
        // Only sets up AppManager with the application; getInstance later takes its context from
        // there.
        AppManager.getInstance().init((android.app.Application) context.getApplicationContext());
    }

    public static synchronized SettingsStore getInstance() {
        Context app = AppManager.getInstance().getAppContext();
        // Rebuilt whenever the app context differs, so the store always reads the preferences of
        // the current context.
        if (instance == null || instance.context != app) {
            instance = new SettingsStore(app);
        }
        return instance;
    }

    /**
     * Created lazily and shared by every put until commit or apply ends it.
     */
    private synchronized SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    /**
     * Null when the key was never written.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void put(String key, String value) {
        edit().putString(key, value);
    }

    public void put(String key, long value) {
        edit().putLong(key, value);
    }

    public void put(String key, boolean value) {
        edit().putBoolean(key, value);
    }

    public synchronized void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }

    public synchronized void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
