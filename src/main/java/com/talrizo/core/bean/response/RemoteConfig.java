/*
 * Holds the app's remote settings in one server answer: versions, advert length, a support link,
 * and switches for web exit, adverts, the new-user gift and popups. Only adDurationMs starts at
 * something other than zero, false or null, so an answer that leaves it out keeps 5000. No method
 * checks or combines the values.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.AppVersion;

/**
 * The app's remote configuration; an advert shows for 5 s until the server says otherwise.
 */
public class RemoteConfig extends ResultUtils {

    /**
     * programVersion is a string, while version is an AppVersion; the two are set separately and
     * nothing compares them.
     */
    private String programVersion;
    private AppVersion version;
    /**
     * 5000 ms is the 5 s of the class comment; a 0 or negative value from the server is stored as
     * given, with no lower bound.
     */
    private long adDurationMs = 5000;
    private String customerServiceUrl;
    private boolean webExitEnabled;
    private boolean advertEnabled;
    private boolean newGiftEnabled;
    /**
     * popupCount, popupChance and popupIntervalMs are stored separately and default to 0; nothing
     * here bounds popupChance or applies any of the three.
     */
    private int popupCount;
    private int popupChance;
    private long popupIntervalMs;

    public String getProgramVersion() {
        return programVersion;
    }

    public void setProgramVersion(String programVersion) {
        this.programVersion = programVersion;
    }

    public AppVersion getVersion() {
        return version;
    }

    public void setVersion(AppVersion version) {
        this.version = version;
    }

    public long getAdDurationMs() {
        return adDurationMs;
    }

    public void setAdDurationMs(long adDurationMs) {
        this.adDurationMs = adDurationMs;
    }

    public String getCustomerServiceUrl() {
        return customerServiceUrl;
    }

    public void setCustomerServiceUrl(String customerServiceUrl) {
        this.customerServiceUrl = customerServiceUrl;
    }

    public boolean isWebExitEnabled() {
        return webExitEnabled;
    }

    public void setWebExitEnabled(boolean webExitEnabled) {
        this.webExitEnabled = webExitEnabled;
    }

    public boolean isAdvertEnabled() {
        return advertEnabled;
    }

    public void setAdvertEnabled(boolean advertEnabled) {
        this.advertEnabled = advertEnabled;
    }

    public boolean isNewGiftEnabled() {
        return newGiftEnabled;
    }

    public void setNewGiftEnabled(boolean newGiftEnabled) {
        this.newGiftEnabled = newGiftEnabled;
    }

    public int getPopupCount() {
        return popupCount;
    }

    public void setPopupCount(int popupCount) {
        this.popupCount = popupCount;
    }

    public int getPopupChance() {
        return popupChance;
    }

    public void setPopupChance(int popupChance) {
        this.popupChance = popupChance;
    }

    public long getPopupIntervalMs() {
        return popupIntervalMs;
    }

    public void setPopupIntervalMs(long popupIntervalMs) {
        this.popupIntervalMs = popupIntervalMs;
    }
}
