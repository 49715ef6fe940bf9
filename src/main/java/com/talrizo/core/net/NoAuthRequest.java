/*
 * Marks a request by its type alone; HttpClient checks for this class and sends it without the
 * token header.
 */
package com.talrizo.core.net;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * A request that the server answers without a signed-in user; no token goes with it.
 */
public class NoAuthRequest extends HttpRequest {

    public NoAuthRequest(Context context, String path) {
        super(context, path);
    }
}
