/*
 * Sends the single programId parameter on /stat/program; ProgramStatsRequest covers many programs.
 */
package com.talrizo.core.api.stat.program.request;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Fetches one program's play and comment counts.
 */
public class ProgramStatRequest extends HttpRequest {

    public ProgramStatRequest(Context context, int programId) {
        super(context, "/stat/program");
        put("programId", programId);
    }
}
