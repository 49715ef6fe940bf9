/*
 * Stand-in for the Huan ad SDK (an ad service, not rebuilt here): it has no ads, so the start ad
 * fails to load and the app falls back to its own advert.
 */
package tv.huan.ad.sdk;

import tv.huan.ad.view.AdWelcomeView;
import tv.huan.ad.view.AppStartADListener;

public class HuanAD {

    private static final HuanAD instance = new HuanAD();

    public static HuanAD getInstance() {
        return instance;
    }

    /** No ad to show, so no view is given. */
    public AdWelcomeView getAppStartADView(String positionId, String appPackage, AppStartADListener listener, boolean showButton) {
        return null;
    }
}
