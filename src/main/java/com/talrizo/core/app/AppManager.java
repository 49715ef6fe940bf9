/*
 * A singleton that keeps the Application given to init and serves it as the app context. It reads
 * version, channel, mode and project from the package. It tracks every created activity through
 * the lifecycle callbacks and can finish them. The activity list is in creation order. It is
 * guarded by the instance lock, because the lifecycle callbacks add and remove entries while
 * callers read or clear them. init must run before any other call, since every lookup goes through
 * application.
 */
package com.talrizo.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The running app: its context, version, channel and mode (from the manifest), and its open
 * activities, which it can close.
 */
public class AppManager implements Application.ActivityLifecycleCallbacks {

    private static final AppManager instance = new AppManager();

    private Application application;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Calling again with the same Application does nothing, so the callbacks are registered once.
     * A different Application resets the list and registers again.
     */
    public void init(Application application) {
        if (this.application != application) {
            this.application = application;
            activities.clear();
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public Application getApplication() {
        return application;
    }

    public Context getAppContext() {
        return application;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getVersionName() {
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * String.valueOf also turns number or boolean meta-data into text. A missing key, a null
     * bundle or a failed lookup all give def.
     */
    private String getMetaData(String key, String def) {
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
        }
        return def;
    }

    public String getChannel() {
        return getMetaData("APP_CHANNEL", "default");
    }

    public String getMode() {
        // Defaults to modes[0], which is "release", when APP_MODE is missing.
        return getMetaData("APP_MODE", AppConfig.modes[0]);
    }

    public String getProjectName() {
        // Defaults to the package name when APP_PROJECT is missing.
        return getMetaData("APP_PROJECT", application.getPackageName());
    }

    public synchronized int getActivityCount() {
        return activities.size();
    }

    public String getDeviceId() {
        return com.talrizo.core.util.DeviceUtils.getDeviceId(application);
    }

    public synchronized Activity getTopActivity() {
        // The most recently created activity still alive, not necessarily the one in focus; null
        // when none are open.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Finishes every open activity except those of the given classes. */
    public synchronized void clearActivities(Class<?>... keep) {
        // Classes are compared exactly, so a subclass of a kept class is still finished. The loop
        // walks a copy because finish can lead to onActivityDestroyed removing entries from the
        // list.
        List<Class<?>> kept = Arrays.asList(keep);
        for (Activity a : new ArrayList<Activity>(activities)) {
            if (!kept.contains(a.getClass())) {
                a.finish();
            }
        }
    }

    /** Closes all screens. */
    public void exit() {
        // With no classes given, every tracked activity is finished.
        clearActivities();
    }

    /** Closes all screens and ends the process. */
    public void exitApp() {
        exit();
        // The kill follows right after the finish calls, so the activities may not run their
        // destroy callbacks first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Added at creation and removed at destruction, so paused and stopped screens stay in the
        // list.
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
