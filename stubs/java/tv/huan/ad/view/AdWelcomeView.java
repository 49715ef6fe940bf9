/*
 * Stand-in for the Huan ad SDK (an ad service, not rebuilt here): it has no ads, so the start ad
 * fails to load and the app falls back to its own advert.
 */
package tv.huan.ad.view;

import android.content.Context;
import android.view.View;

public class AdWelcomeView extends View {
    public AdWelcomeView(Context context) {
        super(context);
    }
}
