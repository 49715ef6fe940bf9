/*
 * A parameterless HttpRequest on /program/userPrograms; the user comes from the session.
 */
package com.talrizo.core.api.program.request;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Fetches the signed-in user's programs with the last daily trained in each.
 */
public class UserProgramsRequest extends HttpRequest {

    public UserProgramsRequest(Context context) {
        super(context, "/program/userPrograms");
    }
}
