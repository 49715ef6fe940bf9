/*
 * Sends fixed analytics event codes through EventTracker: one for each payment step, and one when
 * the app version differs from the version remembered in SettingsStore.
 */
package com.raltefen.talrizo.tv.app;

import com.talrizo.core.app.AppManager;
import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.util.EventTracker;

public class StatsReporter {

    public static void reportPayStep0(){
        EventTracker.logEvent("3__1000_0");
    }

    public static void reportPayStep1(){
        EventTracker.logEvent("3__1000_1");
    }

    public static void reportPayStep2(){
        EventTracker.logEvent("3__1000_2");
    }

    public static void reportPayStep3(){
        EventTracker.logEvent("3__1000_3");
    }

    /**
     * If the stored name is null or different, the event is sent and the current name is saved, so
     * a later call with the same version sends nothing; a null current version sends and stores
     * nothing.
     */
    public static void recordAppVersionChange(){
        String curVersion = AppManager.getInstance().getVersionName();
        String oldVersion = SettingsStore.getInstance().getString("KEYSC_S_APP_VERSION_NAME");
        if(curVersion!=null && !curVersion.equals(oldVersion)){
            EventTracker.logEvent("0__2100_14");
            SettingsStore.getInstance().put("KEYSC_S_APP_VERSION_NAME", curVersion);
        }
    }
}
