/*
 * A cancel flag, volatile so a cancel from any thread is seen where HttpClient checks it.
 */
package com.talrizo.core.network;

/**
 * A request on its way; once cancelled, its callback is not called.
 */
public class RequestHandle {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
