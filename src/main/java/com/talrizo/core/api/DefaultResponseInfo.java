/*
 * A fixed HTTP status of 200 with a null body, for results made locally.
 */
package com.talrizo.core.api;

import com.talrizo.core.network.http.HttpResponse;

/**
 * The transport answer given with a result that was made locally instead of fetched.
 */
public class DefaultResponseInfo extends HttpResponse {

    public DefaultResponseInfo() {
        super(200, null);
    }
}
