/*
 * A parameterless HttpRequest on /stat/rank/week; it is the weekly twin of MonthRankRequest.
 */
package com.talrizo.core.api.stat.rank.request;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Fetches this week's training rank of the users that the signed-in user follows.
 */
public class WeakRankRequest extends HttpRequest {

    public WeakRankRequest(Context context) {
        super(context, "/stat/rank/week");
    }
}
