package com.raltefen.talrizo.tv;

import static org.junit.Assert.*;

import android.content.Intent;

import com.raltefen.talrizo.tv.module.main.RalteFenMainActivity;
import com.raltefen.talrizo.tv.module.splash.SplashActivity;
import com.talrizo.testing.AppDriver;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase {

    @Test
    public void splashReachesTheMainScreenOnce() throws Exception {
        AppDriver app = new AppDriver().launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        app.run(9000);
        System.out.println(app.describe());
        assertEquals(RalteFenMainActivity.class, app.top().getClass());
        assertEquals(1, Collections.frequency(app.history(), RalteFenMainActivity.class));
    }
}
