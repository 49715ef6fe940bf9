/*
 * Pairs a program id with a failureTime Date. PurchaseStatusResponse.isPurchased reads a null
 * failureTime as a purchase that never runs out.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.BaseBean;
import java.util.Date;

/**
 * A bought program and until when it may be played.
 */
public class PayProgram extends BaseBean {

    private int programId;
    private Date failureTime;

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public Date getFailureTime() {
        return failureTime;
    }

    public void setFailureTime(Date failureTime) {
        this.failureTime = failureTime;
    }
}
