/*
 * A server answer to an action that adds a list of ids and a deadline to the status and message
 * from ResultUtils. ids stays null until set, and deadline defaults to 0, the same value that
 * means none.
 */
package com.talrizo.core.bean.response;

import java.util.List;

/**
 * The answer to an action: the ids it concerns and, for purchases, until when the membership
 * bought on this device runs (0 for none).
 */
public class ActionResult extends ResultUtils {

    private List<Long> ids;
    private long deadline;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }
}
