/*
 * Sends the program and daily ids with two boxed plan ids; a lesson outside a plan passes null for
 * both, as the video player does.
 */
package com.talrizo.core.api.user.train;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Records that the user finished a program daily, in a plan item when given.
 */
public class FinishDailyRequest extends HttpRequest {

    public FinishDailyRequest(Context context, int programId, int dailyId, Integer planId, Integer planItemId) {
        super(context, "/user/train/finishDaily");
        put("programId", programId);
        put("dailyId", dailyId);
        put("planId", planId);
        put("planItemId", planItemId);
    }
}
