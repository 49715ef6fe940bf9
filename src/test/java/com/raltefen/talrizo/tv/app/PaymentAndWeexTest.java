/*
 * Covers two parts of app start-up. The first is which payment channel PaymentChannelManager picks
 * for the APP_CHANNEL value in the manifest meta-data. The second is how WeexFragment renders a
 * page into its weexRoot and passes its params on through WeexManager. Here the root's one child
 * is a TextView holding the page URL. The second test sets the global
 * WXEnvironment.JsFrameworkInit to false and restores it at the end, so tests that run later see
 * an initialized framework.
 */
package com.raltefen.talrizo.tv.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.module.weex.PaymentWeexFragment;
import com.taobao.weex.WXEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaymentAndWeexTest {

    /** A manager made as at the app's start, for the channel of the app's manifest. */
    private static PaymentChannelManager managerFor(String channel) throws Exception {
        // Written before the manager is built, so the new manager sees this channel.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString("APP_CHANNEL", channel);
        // Reflection builds a fresh manager on every call, whatever the constructor's access, so
        // each channel is read anew.
        Constructor<PaymentChannelManager> c = PaymentChannelManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void theDefaultChannelPaysByQrAndAMissingVendorChannelFallsBack() throws Exception {
        assertTrue(managerFor("default").getPaymentChannel() instanceof CommonQrPaymentChannel);
        // A vendor channel whose own payment channel isn't available falls back to
        // FakePaymentChannel, while the jsdx channel is still recognized by name.
        assertTrue(managerFor("tv_sd_leshi").getPaymentChannel() instanceof FakePaymentChannel);
        assertTrue(managerFor("tv_sd_jsdx").isJsdxChannel());
    }

    /**
     * A bare screen whose only content is a FrameLayout with the id R.id.content, for the fragment
     * to attach to.
     */
    public static class Host extends BaseActivityTV {
        @Override
        protected void initContent(Bundle extras) {
            FrameLayout root = new FrameLayout(this);
            root.setId(R.id.content);
            setContentView(root);
        }
    }

    @Test
    public void aWeexPageRendersTheViewOfItsUrl() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The map holds the page's params; the last assert reads "from" back through WeexManager's
        // provider.
        Fragment page = WeexFragment.newInstance(host, PaymentWeexFragment.class, "http://127.0.0.1/pages/vip.js",
                Collections.singletonMap("from", "MainPage"));
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, page).commitNow();
        // Runs the queued main-thread work so rendering finishes before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout root = (FrameLayout) page.getView().findViewById(R.id.weexRoot);
        assertEquals(1, root.getChildCount());
        assertEquals("http://127.0.0.1/pages/vip.js", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("MainPage", com.talrizo.weex.WeexManager.getParamsProvider().getParams().get("from"));

        // A page left before the script framework is ready renders nothing later.
        WXEnvironment.JsFrameworkInit = false;
        page = WeexFragment.newInstance(host, PaymentWeexFragment.class, "http://127.0.0.1/pages/vip.js", null);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // Any render still queued after the removal gets two seconds to run; the only check is
        // that nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WXEnvironment.JsFrameworkInit = true;
    }
}
