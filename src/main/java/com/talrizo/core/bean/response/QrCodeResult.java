/*
 * Holds one url string for a QR code; it stays null until set.
 */
package com.talrizo.core.bean.response;

/**
 * A QR code to show: the URL it encodes.
 */
public class QrCodeResult extends ResultUtils {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
