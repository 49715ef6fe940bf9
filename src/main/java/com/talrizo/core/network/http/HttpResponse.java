/*
 * An immutable pair of status code and body text, as HttpClient.send reads them.
 */
package com.talrizo.core.network.http;

/**
 * The transport side of an answer: its HTTP status code (-1 when no answer came) and body.
 */
public class HttpResponse {

    private final int code;
    private final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public boolean hasBody() {
        return body != null && body.length() > 0;
    }

    public boolean isSuccess() {
        // Only 2xx counts, so the -1 of a failed send is never a success.
        return code >= 200 && code < 300;
    }
}
