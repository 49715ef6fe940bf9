/*
 * Takes the same parameters as FinishDailyRequest but targets /user/train/recordDaily; null plan
 * ids mean the play is outside any plan.
 */
package com.talrizo.core.api.user.train;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Records that the user played a program daily, in a plan item when given.
 */
public class RecordDailyRequest extends HttpRequest {

    public RecordDailyRequest(Context context, int programId, int dailyId, Integer planId, Integer planItemId) {
        super(context, "/user/train/recordDaily");
        put("programId", programId);
        put("dailyId", dailyId);
        put("planId", planId);
        put("planItemId", planItemId);
    }
}
