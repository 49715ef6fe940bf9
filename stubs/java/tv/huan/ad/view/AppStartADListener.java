/*
 * Stand-in for the Huan ad SDK (an ad service, not rebuilt here): it has no ads, so the start ad
 * fails to load and the app falls back to its own advert.
 */
package tv.huan.ad.view;

public interface AppStartADListener {
    void onTimeFinish();

    void onClickButton();

    void onLoadFailure();
}
