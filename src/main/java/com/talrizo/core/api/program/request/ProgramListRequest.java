/*
 * Sends withDailies as one boolean parameter on the /program/list path; false gives the programs
 * without their dailies.
 */
package com.talrizo.core.api.program.request;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Fetches the program catalogue, with each program's dailies when withDailies is set.
 */
public class ProgramListRequest extends HttpRequest {

    public ProgramListRequest(Context context, boolean withDailies) {
        super(context, "/program/list");
        put("withDailies", withDailies);
    }
}
