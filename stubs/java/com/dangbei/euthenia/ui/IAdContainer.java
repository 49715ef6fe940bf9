/*
 * Stand-in for the Dangbei ad SDK (an ad service, not rebuilt here): it has no ads, so every
 * splash ad fails at once, and the app falls back to its own advert.
 */
package com.dangbei.euthenia.ui;

import com.dangbei.euthenia.manager.OnAdDisplayListener;

public interface IAdContainer {
    void setOnAdDisplayListener(OnAdDisplayListener listener);

    void open();
}
