/*
 * A parameterless HttpRequest on /stat/rank/month; the followed users come from the session.
 */
package com.talrizo.core.api.stat.rank.request;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Fetches this month's training rank of the users that the signed-in user follows.
 */
public class MonthRankRequest extends HttpRequest {

    public MonthRankRequest(Context context) {
        super(context, "/stat/rank/month");
    }
}
