/*
 * Wraps one ActivityInfo in a server answer; activityInfo stays null until set, so check isSuccess
 * before reading it.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.ActivityInfo;

/**
 * The current activity page of the app.
 */
public class ActivityUrlResult extends ResultUtils {

    private ActivityInfo activityInfo;

    public ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    public void setActivityInfo(ActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }
}
