/*
 * Sends the userId parameter as a long on /user/train/dailyStats; the counts are per daily.
 */
package com.talrizo.core.api.user.train;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Fetches how often the user trained each program daily.
 */
public class DailyStatsRequest extends HttpRequest {

    public DailyStatsRequest(Context context, long userId) {
        super(context, "/user/train/dailyStats");
        put("userId", userId);
    }
}
