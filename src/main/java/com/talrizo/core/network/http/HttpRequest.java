/*
 * Holds one call's path and form parameters; HttpClient reads the path and the live params map
 * when it sends.
 */
package com.talrizo.core.network.http;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the app's server: a path under the base URL and its form parameters.
 */
public class HttpRequest {

    private final Context context;
    private final String path;
    /**
     * A linked map, so params are sent in the order first put; putting a key again replaces its
     * value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public HttpRequest(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public Context getContext() {
        return context;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** Adds a parameter; a null value is left out. */
    public HttpRequest put(String key, Object value) {
        if (value != null) {
            // Values become text through String.valueOf, so 5 gives "5" and true gives "true".
            params.put(key, String.valueOf(value));
        }
        return this;
    }

    /** Adds a list as comma-separated values; a null list is left out. */
    public HttpRequest putList(String key, Collection<?> values) {
        if (values != null) {
            // An empty list still adds the key with an empty value; [1, 2, 3] gives "1,2,3", and a
            // null element is written as "null".
            StringBuilder sb = new StringBuilder();
            for (Object v : values) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(v);
            }
            params.put(key, sb.toString());
        }
        return this;
    }
}
