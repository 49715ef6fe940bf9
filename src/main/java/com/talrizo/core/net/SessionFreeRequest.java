/*
 * Marks a request by its type alone; HttpClient checks for this class and leaves the session token
 * off it.
 */
package com.talrizo.core.net;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * A request that must not carry the session, such as one that starts a new one.
 */
public class SessionFreeRequest extends HttpRequest {

    public SessionFreeRequest(Context context, String path) {
        super(context, path);
    }
}
