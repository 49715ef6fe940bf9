/*
 * Eager singleton whose init does only one thing: it calls WeexManager.init.
 */
package com.talrizo.core.business.sdk;

import android.content.Context;

import com.talrizo.weex.WeexManager;

/**
 * Starts the outside SDKs that the app's pages use: the Weex engine.
 */
public class SdkManager {

    private static final SdkManager instance = new SdkManager();

    public static SdkManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        WeexManager.init();
    }
}
