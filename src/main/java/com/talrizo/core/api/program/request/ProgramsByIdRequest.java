/*
 * Sends the ids as one list parameter, through putList, on the /program/byIds path.
 */
package com.talrizo.core.api.program.request;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

import java.util.Collection;

/**
 * Fetches the programs with these ids.
 */
public class ProgramsByIdRequest extends HttpRequest {

    public ProgramsByIdRequest(Context context, Collection<Integer> ids) {
        super(context, "/program/byIds");
        putList("ids", ids);
    }
}
