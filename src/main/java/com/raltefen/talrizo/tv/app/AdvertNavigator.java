/*
 * Sends the user to an advert's landing link through SchemeRouter. When a callback is given, it
 * also watches the app's activity lifecycle so that it can call back once the calling screen comes
 * to the front again.
 */
package com.raltefen.talrizo.tv.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.talrizo.core.bean.Advert;
import com.talrizo.core.business.ActionCallback;

/**
 * Opens the page that an advert leads to, and tells the caller when the user is back on its
 * screen.
 */
public class AdvertNavigator {

    public static void openAdvert(final BaseActivityTV activity, Advert advert, final ActionCallback<Void> onClosed) {
        // An advert with no landing link is a no-op, and the callback never runs.
        if (advert == null || TextUtils.isEmpty(advert.getLandingUrl())) {
            return;
        }
        // Links that the router does not handle also stop here without a callback, so onClosed
        // only runs after a screen or page was actually opened.
        if (!SchemeRouter.route(activity, advert.getLandingUrl(), null)) {
            return;
        }
        if (onClosed != null) {
            final Application app = activity.getApplication();
            // The listener is registered after routing because the new screen starts
            // asynchronously. The first resume of the calling screen seen here is therefore the
            // user coming back to it.
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity a) {
                    if (a == activity) {
                        // Unregistering before calling back makes the callback fire at most once,
                        // even if onResult itself opens another screen.
                        app.unregisterActivityLifecycleCallbacks(this);
                        onClosed.onResult(null);
                    }
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    // If the calling screen is destroyed before it resumes, the listener is
                    // removed without calling onClosed, so it stops holding the destroyed screen.
                    if (a == activity) {
                        app.unregisterActivityLifecycleCallbacks(this);
                    }
                }

                @Override
                public void onActivityCreated(Activity a, Bundle b) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }
            });
        }
    }
}
