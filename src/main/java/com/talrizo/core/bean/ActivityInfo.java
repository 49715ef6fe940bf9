/*
 * Carries the page address of an app activity as a serializable bean with no logic.
 */
package com.talrizo.core.bean;

/**
 * An activity of the app and its page.
 */
public class ActivityInfo extends BaseBean {

    private String activityUrl;

    public String getActivityUrl() {
        return activityUrl;
    }

    public void setActivityUrl(String activityUrl) {
        this.activityUrl = activityUrl;
    }
}
