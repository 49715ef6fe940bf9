/*
 * Wraps one Bundle and returns itself from each put, so calls chain.
 */
package com.talrizo.core.util;

import android.os.Bundle;

/**
 * Builds a Bundle one value at a time.
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public static BundleBuilder create() {
        return new BundleBuilder();
    }

    public BundleBuilder put(String key, String value) {
        // A key put twice keeps the last value.
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder put(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public Bundle build() {
        // Returns the same Bundle every time, so later puts also change bundles already built.
        return bundle;
    }
}
