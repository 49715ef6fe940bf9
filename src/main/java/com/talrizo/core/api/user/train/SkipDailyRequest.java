/*
 * Unlike the finish and record requests, takes no daily id; the plan ids are boxed and may be
 * null.
 */
package com.talrizo.core.api.user.train;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Records that the user skipped today's daily of a program, in a plan item when given.
 */
public class SkipDailyRequest extends HttpRequest {

    public SkipDailyRequest(Context context, int programId, Integer planId, Integer planItemId) {
        super(context, "/user/train/skipDaily");
        put("programId", programId);
        put("planId", planId);
        put("planItemId", planItemId);
    }
}
