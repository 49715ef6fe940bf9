/*
 * A parameterless HttpRequest on the /program/cats path.
 */
package com.talrizo.core.api.program.request;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Fetches the program categories.
 */
public class ProgramCatsRequest extends HttpRequest {

    public ProgramCatsRequest(Context context) {
        super(context, "/program/cats");
    }
}
