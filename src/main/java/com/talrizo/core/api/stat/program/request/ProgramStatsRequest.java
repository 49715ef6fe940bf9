/*
 * Sends the ids as one list parameter, through putList, on /stat/programs; this is the
 * many-program form of ProgramStatRequest.
 */
package com.talrizo.core.api.stat.program.request;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

import java.util.Collection;

/**
 * Fetches the play and comment counts of these programs; null ids means all programs.
 */
public class ProgramStatsRequest extends HttpRequest {

    public ProgramStatsRequest(Context context, Collection<Integer> programIds) {
        super(context, "/stat/programs");
        putList("programIds", programIds);
    }
}
