/*
 * Drives the TV app's web and Weex screens against the local test server from ServerTestBase, with
 * AppDriver launching activities and letting main-looper time pass. Each test either opens a web
 * activity from a "web_url" extra or a VIEW intent, or first seeds the server's launch data with a
 * membership link and then starts the main screen. Assertions read the shadow WebView's last
 * loaded URL, the class of the top activity and the extras of its intent.
 */
package com.raltefen.talrizo.tv.module.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.module.exit.ExitAppWebViewActivity;
import com.raltefen.talrizo.tv.module.main.PaymentWebFragment;
import com.raltefen.talrizo.tv.module.main.RalteFenMainActivity;
import com.raltefen.talrizo.tv.module.program.detail.RalteFenProgramDetailActivity;
import com.raltefen.talrizo.tv.module.weex.CommonWeexActivity;
import com.talrizo.core.business.launch.AppLaunchManager;
import com.talrizo.testing.AppDriver;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends ServerTestBase {

    /**
     * Builds an explicit intent that carries the page as "web_url" and launches it as the driver's
     * first screen. It then runs 500 ms so the page load and any posted work finish before the
     * caller inspects the top activity.
     */
    private AppDriver open(Class<? extends Activity> cls, String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("web_url", url);
        AppDriver app = new AppDriver().launch(cls, intent);
        app.run(500);
        return app;
    }

    @Test
    public void aPageLoadsAndItsProgramLinkOpensTheProgram() throws Exception {
        String page = server.getBaseUrl() + "/page/camp";
        AppDriver app = open(WebViewActivity.class, page);
        WebView web = (WebView) app.top().findViewById(R.id.webview);
        // Robolectric's shadow records the last URL given to loadUrl instead of rendering it, so
        // equality shows the activity loaded the extra unchanged. The close indicator is expected
        // to stay GONE for a page opened this way.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, app.top().findViewById(R.id.close_indicator).getVisibility());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "raltefen://com.raltefen.talrizo.tv?id=1"));
        app.run(800);
        assertEquals(RalteFenProgramDetailActivity.class, app.top().getClass());
        assertEquals(1, app.top().getIntent().getIntExtra("KEY_I_PROGRAM_ID", -1));
    }

    @Test
    public void aLinkFromAnotherAppOpensOnlyAPageOfTheAppsServer() throws Exception {
        String page = server.getBaseUrl() + "/page/camp";
        AppDriver app = new AppDriver().launch(WebViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("web://open?url=" + page),
                RuntimeEnvironment.getApplication(), WebViewActivity.class));
        assertEquals(page, shadowOf((WebView) app.top().findViewById(R.id.webview)).getLastLoadedUrl());

        // A second driver gets a link to an outside host. No run() follows the launch, so the test
        // expects the activity to refuse the page during setup: nothing is loaded and the activity
        // is already finishing.
        app = new AppDriver().launch(WebViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("web://open?url=https://www.example.com/"),
                RuntimeEnvironment.getApplication(), WebViewActivity.class));
        assertNull(shadowOf((WebView) app.top().findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(app.top().isFinishing());
    }

    /** The launch data's membership link names the Weex page, after the given query parameters. */
    private void serveVipLink(String params) throws Exception {
        Map<String, Object> link = new LinkedHashMap<String, Object>();
        link.put("url", "raltefen://com.raltefen.talrizo.tv/vip?" + params + "url=" + server.getBaseUrl() + "/pages/vip.js");
        // launchData is what the test server answers to AppLaunchManager, so the link is served
        // under "recommendLink" when the app next initialises.
        server.launchData().put("recommendLink", link);
        // A one-element array lets the lambda flip the flag. await polls it, so the launch data is
        // fetched before any test goes on to start the main screen.
        final boolean[] done = {false};
        AppLaunchManager.getInstance().init(RuntimeEnvironment.getApplication(), false, (request, response, result) -> done[0] = true);
        await(() -> done[0]);
    }

    @Test
    public void theVipTabShowsTheWeexPageOfTheServersLink() throws Exception {
        serveVipLink("");

        AppDriver app = new AppDriver().launch(RalteFenMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), RalteFenMainActivity.class));
        app.run(1500);
        // Focus alone, with no click or key, is expected to switch the main screen to the VIP tab.
        // The second 1500 ms run gives the fragment time to attach and load its page.
        app.top().findViewById(R.id.profile).requestFocus();
        app.run(1500);
        Fragment vip = ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.vipContentView);
        assertTrue(vip instanceof PaymentWebFragment);
        FrameLayout pageRoot = (FrameLayout) vip.getView().findViewById(R.id.weexRoot);
        // The test expects the first child of weexRoot to be a TextView holding the script URL
        // from the served link, which proves the fragment took its page from the launch data.
        assertEquals(server.getBaseUrl() + "/pages/vip.js", ((TextView) pageRoot.getChildAt(0)).getText().toString());
        // Reads the params provider of WeexManager directly to check that the tab reports itself
        // as the "from" source.
        assertEquals("MainPage", com.talrizo.weex.WeexManager.getParamsProvider().getParams().get("from"));
    }

    @Test
    public void theMembershipPageIsTheWeexPageOfTheServersLinkWithItsParams() throws Exception {
        serveVipLink("plan=year&");

        AppDriver app = new AppDriver().launch(RalteFenMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), RalteFenMainActivity.class));
        app.run(500);
        // Starts the default member payment flow from the main screen. The link's extra query
        // parameter "plan" is expected to arrive as a string extra of the CommonWeexActivity that
        // the flow starts.
        RalteFenNavigator.startMemberPaymentDefault((BaseActivityTV) app.top());
        app.run(500);
        assertEquals(CommonWeexActivity.class, app.top().getClass());
        assertEquals("year", app.top().getIntent().getStringExtra("plan"));
        FrameLayout pageRoot = (FrameLayout) app.top().findViewById(R.id.weexRoot);
        assertEquals(server.getBaseUrl() + "/pages/vip.js", ((TextView) pageRoot.getChildAt(0)).getText().toString());
    }

    @Test
    public void theExitPageReturnsOnCancelAndLeavesTheAppOnConfirm() throws Exception {
        AppDriver app = new AppDriver().launch(RalteFenMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), RalteFenMainActivity.class));
        app.run(500);
        Activity main = app.top();
        // The same intent is started twice, once per round, so both rounds open the same exit
        // page.
        Intent exit = new Intent(main, ExitAppWebViewActivity.class).putExtra("web_url", server.getBaseUrl() + "/page/exit");
        // Started through the main activity, so AppDriver finds it in the shadow's
        // started-activity queue during run and pushes it on its stack.
        main.startActivity(exit);
        app.run(500);
        assertEquals(ExitAppWebViewActivity.class, app.top().getClass());
        app.top().findViewById(R.id.cancel).performClick();
        app.run(500);
        // Cancel must finish only the exit screen. The driver then closes it and resumes the same
        // main instance underneath.
        assertSame(main, app.top());

        main.startActivity(exit);
        app.run(500);
        app.top().findViewById(R.id.confirm).performClick();
        app.run(500);
        // Confirm must finish the main activity as well, which is how the app is left.
        assertTrue(main.isFinishing());
    }
}
