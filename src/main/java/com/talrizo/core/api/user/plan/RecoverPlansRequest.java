/*
 * A parameterless HttpRequest on /user/plan/recover; it asks for the plans kept for the session's
 * user.
 */
package com.talrizo.core.api.user.plan;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Fetches the training plans that the server keeps for the signed-in user.
 */
public class RecoverPlansRequest extends HttpRequest {

    public RecoverPlansRequest(Context context) {
        super(context, "/user/plan/recover");
    }
}
