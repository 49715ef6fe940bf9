/*
 * Carries one flag; received defaults to false, so an answer that never sets it reads as not
 * taken.
 */
package com.talrizo.core.bean.response;

/**
 * Whether the new-user gift was taken.
 */
public class GiftStatusResponse extends ResultUtils {

    private boolean received;

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }
}
