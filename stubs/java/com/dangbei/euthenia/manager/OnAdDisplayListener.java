/*
 * Stand-in for the Dangbei ad SDK (an ad service, not rebuilt here): it has no ads, so every
 * splash ad fails at once, and the app falls back to its own advert.
 */
package com.dangbei.euthenia.manager;

public interface OnAdDisplayListener {
    void onDisplaying();

    void onFailed(Throwable throwable);

    void onFinished();

    void onClosed();

    void onTerminated();

    void onSkipped();

    void onTriggered();
}
