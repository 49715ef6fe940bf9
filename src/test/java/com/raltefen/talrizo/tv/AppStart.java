/*
 * Runs the whole app under Robolectric against a local replacement server. Before anything
 * launches, the server's URL is published through the api.base.url property and the token is
 * cleared. The finally block stops the server even when a step throws. Timings come from system
 * properties: startMillis for the launch (default 9000 ms), stepMillis after each key (default
 * 1500 ms) and videoMillis for each video (default 5000 ms).
 */
package com.raltefen.talrizo.tv;

import android.content.Intent;
import android.view.KeyEvent;

import com.raltefen.talrizo.tv.module.splash.SplashActivity;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.ReplacementServer;

/**
 * The start command (not part of the test run): starts the replacement server and the app from
 * its launcher screen, then presses the remote-control keys given in the system property "keys"
 * (such as DPAD_DOWN,DPAD_CENTER,BACK) as a TV's remote does. Each video plays for the time in
 * "videoMillis". After each step it prints the screen and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ReplacementServer server = new ReplacementServer(ReplacementServer.defaultDataFile(), 0);
        server.start();
        System.setProperty("api.base.url", server.getBaseUrl());
        HttpClient.setToken(null);
        try {
            AppDriver app = new AppDriver().playVideos(Long.getLong("videoMillis", 5000));
            app.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            app.run(Long.getLong("startMillis", 9000));
            show(app, 0, "start");
            // An empty or missing keys property splits into one blank token, which the check below
            // skips, so only the start screen is shown.
            String keys = System.getProperty("keys", "");
            int step = 1;
            for (String key : keys.split(",")) {
                if (key.trim().isEmpty()) {
                    continue;
                }
                // A name such as DPAD_DOWN becomes KEYCODE_DPAD_DOWN before it is looked up.
                app.press(KeyEvent.keyCodeFromString("KEYCODE_" + key.trim()));
                app.run(Long.getLong("stepMillis", 1500));
                show(app, step++, key.trim());
            }
        } finally {
            server.stop();
        }
    }

    private static void show(AppDriver app, int step, String what) throws Exception {
        // Step numbers are padded to two digits so the files sort in order: the start screen saves
        // as 00-start.png, and a third key BACK saves as 03-BACK.png.
        File png = new File("target/screens/" + String.format("%02d-%s.png", step, what));
        app.screenshot(png);
        System.out.println("== step " + step + " (" + what + ")\n" + app.describe() + "\nscreenshot: " + png);
    }
}
