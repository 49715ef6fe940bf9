/*
 * Stand-in for the Dangbei ad SDK (an ad service, not rebuilt here): it has no ads, so every
 * splash ad fails at once, and the app falls back to its own advert.
 */
package com.dangbei.euthenia.manager;

import android.app.Activity;

import com.dangbei.euthenia.ui.IAdContainer;

public class DangbeiAdManager {

    private static final DangbeiAdManager instance = new DangbeiAdManager();

    public static DangbeiAdManager getInstance() {
        return instance;
    }

    public IAdContainer createSplashAdContainer(Activity activity) {
        return new IAdContainer() {
            private OnAdDisplayListener listener;

            @Override
            public void setOnAdDisplayListener(OnAdDisplayListener l) {
                listener = l;
            }

            @Override
            public void open() {
                if (listener != null) {
                    listener.onFailed(new IllegalStateException("no ad available"));
                }
            }
        };
    }
}
