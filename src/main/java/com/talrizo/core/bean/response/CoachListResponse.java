/*
 * Wraps a list of coaches in a server answer, next to the status and message of ResultUtils; the
 * list stays null until set.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.Coach;
import java.util.List;

/**
 * A list of coaches.
 */
public class CoachListResponse extends ResultUtils {

    private List<Coach> coaches;

    public List<Coach> getCoaches() {
        return coaches;
    }

    public void setCoaches(List<Coach> coaches) {
        this.coaches = coaches;
    }
}
