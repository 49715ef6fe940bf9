/*
 * Checks the launch flow from SplashActivity against the test server that ServerTestBase provides.
 * It covers the advert splash with its countdown and skip button, the logo splash when the server
 * has no adverts, and the upgrade dialog driven by the server's version config. Each test launches
 * fresh and advances app time with run. The upgrade tests sign in and edit the server's version
 * map before launching, so the app's first config request already sees the new values.
 */
package com.raltefen.talrizo.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.raltefen.talrizo.tv.module.main.RalteFenMainActivity;
import com.raltefen.talrizo.tv.module.splash.SplashActivity;
import com.raltefen.talrizo.tv.module.splash.SplashAdvFragment;
import com.raltefen.talrizo.tv.module.splash.SplashLogoFragment;
import com.talrizo.testing.AppDriver;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase {

    private AppDriver launch() {
        return new AppDriver().launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The fragment in R.id.appContent shows which splash variant is up; this assumes the top
     * activity is a FragmentActivity.
     */
    private static Object splashContent(AppDriver app) {
        return ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.appContent);
    }

    @Test
    public void theAdvertCountsDownAndSkipLeadsToTheMainScreenOnce() throws Exception {
        AppDriver app = launch();
        app.run(1500);
        assertTrue(splashContent(app) instanceof SplashAdvFragment);
        View content = app.top().findViewById(R.id.advContent);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertFalse(((android.widget.TextView) app.top().findViewById(R.id.timeLeft)).getText().toString().isEmpty());
        app.top().findViewById(R.id.skipButton).performClick();
        app.run(1000);
        assertEquals(RalteFenMainActivity.class, app.top().getClass());
        // Six more seconds let any pending countdown work fire; the main screen must still appear
        // only once in the history, so the skip left no second move behind.
        app.run(6000);
        assertEquals(1, Collections.frequency(app.history(), RalteFenMainActivity.class));
    }

    @Test
    public void withoutAnAdvertTheLogoShowsBeforeTheMainScreen() throws Exception {
        // Emptying the server's advert list before launch sends the app down the path with no
        // advert.
        server.list("adverts").clear();
        AppDriver app = launch();
        app.run(800);
        assertTrue(splashContent(app) instanceof SplashLogoFragment);
        app.run(4000);
        assertEquals(RalteFenMainActivity.class, app.top().getClass());
    }

    private Dialog upgradeDialogFor(String minVersion) throws Exception {
        signIn("ann");
        // The version entry of the server config is a map, edited in place so the app reads the
        // new values on launch.
        Map<String, Object> version = (Map<String, Object>) server.config().get("version");
        version.put("versionName", "1.2.0");
        version.put("minVersionName", minVersion);
        AppDriver app = launch();
        app.run(8500);
        // getLatestDialog returns the most recently created dialog, which must be the upgrade
        // dialog at this point.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpgradeDialog() throws Exception {
        // With server version 1.2.0, a minimum of 1.0.0 leaves the upgrade optional, while 1.1.0
        // in the next test makes it forced and hides the ignore button.
        Dialog dialog = upgradeDialogFor("1.0.0");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgrade).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ignore).getVisibility());
    }

    @Test
    public void aForcedUpgradeHasNoIgnoreButton() throws Exception {
        Dialog dialog = upgradeDialogFor("1.1.0");
        assertEquals(View.GONE, dialog.findViewById(R.id.ignore).getVisibility());
    }

    @Test
    public void theUpgradeDownloadsTheAppUnderItsNameAndOpensTheInstaller() throws Exception {
        Dialog dialog = upgradeDialogFor("1.0.0");
        dialog.findViewById(R.id.upgrade).performClick();
        // the dialog's listener lasts through a collection during the download
        System.gc();
        // A one-slot array lets the polling lambda keep the install intent it finds.
        final Intent[] install = {null};
        // Polls the started activities until one with ACTION_VIEW appears; other started
        // activities are passed over.
        ServerTestBase.await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        });
        // The path must end in /upgrade/app.apk, the name the file is saved under; on failure the
        // message shows the full URI.
        assertTrue(install[0].getData().toString(), install[0].getData().getPath().endsWith("/upgrade/app.apk"));
        // Opening the installer also closes the dialog.
        assertFalse(dialog.isShowing());
    }
}
