/*
 * Wraps one PayProgram, and the static isPurchased turns the answer into a yes or no.
 */
package com.talrizo.core.bean.response;

/**
 * Whether the user bought a program, and until when.
 */
public class PurchaseStatusResponse extends ResultUtils {

    private PayProgram payProgram;

    public PayProgram getPayProgram() {
        return payProgram;
    }

    public void setPayProgram(PayProgram payProgram) {
        this.payProgram = payProgram;
    }

    /** True when the answer holds a purchase that has not run out. */
    public static boolean isPurchased(PurchaseStatusResponse r) {
        // Needs a successful status and a PayProgram. A null failureTime counts as bought for
        // good; otherwise the time must lie after now, so a time equal to the current millisecond
        // already fails.
        return isSuccess(r) && r.payProgram != null
                && (r.payProgram.getFailureTime() == null || r.payProgram.getFailureTime().getTime() > System.currentTimeMillis());
    }
}
