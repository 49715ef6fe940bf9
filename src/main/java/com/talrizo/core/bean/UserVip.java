/*
 * Plain bean for VIP state, holding a flag and a Date that are stored separately; nothing here
 * compares failureTime with the clock or keeps it in step with vip.
 */
package com.talrizo.core.bean;

import java.util.Date;

/**
 * The user's VIP membership: whether it is active and until when.
 */
public class UserVip extends BaseBean {

    private boolean vip;
    private Date failureTime;

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public Date getFailureTime() {
        return failureTime;
    }

    public void setFailureTime(Date failureTime) {
        this.failureTime = failureTime;
    }
}
