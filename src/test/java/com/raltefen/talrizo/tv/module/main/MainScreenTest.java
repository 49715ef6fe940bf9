/*
 * Drives the main screen, and the screens it leads to, by remote keys against the test server. It
 * covers the train tab's cards and program detail, a lesson with a pre-roll advert and its
 * recorded play, and focus moves across the tab column. It also covers the recent tab's day
 * grouping, the VIP, recommend and new-gift tabs, a popup advert, and the exit screen with its
 * advert. openMain first loads the video catalog and launch data and waits for both before opening
 * the screen. Plays are created with FinishDailyRequest, redated with the server's backdate, and
 * synced through TrainManager before the screen opens.
 */
package com.raltefen.talrizo.tv.module.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.module.exit.ExitAppActivity;
import com.raltefen.talrizo.tv.module.exit.ExitAppWebViewActivity;
import com.raltefen.talrizo.tv.module.player.video.VideoPlayerActivity;
import com.raltefen.talrizo.tv.module.program.detail.RalteFenProgramDescInfoActivity;
import com.raltefen.talrizo.tv.module.program.detail.RalteFenProgramDetailActivity;
import com.raltefen.talrizo.tv.module.user.LoginActivity;
import com.raltefen.talrizo.tv.module.user.ProfileActivity;
import com.raltefen.talrizo.tv.module.webview.WebViewFragment;
import com.raltefen.talrizo.tv.module.webview.WebViewActivity;
import com.talrizo.core.api.user.train.FinishDailyRequest;
import com.talrizo.core.bean.VideoInfo;
import com.talrizo.core.bodymeasure.AppConfig;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.VideoPlayStatsResponse;
import com.talrizo.core.business.advert.AdvertManager;
import com.talrizo.core.business.launch.AppLaunchManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.train.TrainManager;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.JsonUtils;
import com.talrizo.testing.AppDriver;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

    /** The main screen as the app's start leaves it: videos and launch data loaded. */
    private AppDriver openMain() throws Exception {
        // done[0] marks the catalog load and done[1] the launch data; both loads run at once, and
        // the wait ends when both callbacks have fired.
        final boolean[] done = {false, false};
        VideoCatalog.getInstance().load(RuntimeEnvironment.getApplication(), (request, response, result) -> done[0] = true);
        AppLaunchManager.getInstance().init(RuntimeEnvironment.getApplication(), false, (request, response, result) -> done[1] = true);
        await(() -> done[0] && done[1]);
        AppDriver app = new AppDriver().launch(RalteFenMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), RalteFenMainActivity.class));
        app.run(1500);
        return app;
    }

    private static Fragment content(AppDriver app) {
        // The fragment in R.id.content is the current tab's content.
        return ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void theTrainTabShowsCategoriesWithCardsAndACardOpensItsProgram() throws Exception {
        AppDriver app = openMain();
        assertTrue(content(app) instanceof MainTrainFragment);
        List<String> texts = app.visibleTexts();
        // Category names and a card title from the server's data must be visible on first show.
        assertTrue(texts.containsAll(java.util.Arrays.asList("Featured", "Fitness", "Yoga", "Dance workout")));
        app.press(KeyEvent.KEYCODE_DPAD_DOWN);
        app.run(1000);
        // After DOWN, the visible cards include Beginner fitness, marked 免费; CENTER on it opens
        // program 1.
        assertTrue(app.visibleTexts().contains("Beginner fitness"));
        assertTrue(app.visibleTexts().contains("免费"));
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        app.run(500);
        assertEquals(RalteFenProgramDetailActivity.class, app.top().getClass());
        assertEquals(1, app.top().getIntent().getIntExtra("KEY_I_PROGRAM_ID", -1));
    }

    private static int focused(AppDriver app) {
        // Reads focus from the decor view; NO_ID stands for no focused view, so lost focus fails
        // the equality asserts.
        View focus = app.top().getWindow().getDecorView().findFocus();
        return focus == null ? View.NO_ID : focus.getId();
    }

    @Test
    public void byRemoteACardOpensItsDetailWhoseBuyButtonAndDescriptionAreReached() throws Exception {
        AppDriver app = openMain();
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        app.run(2500);
        assertEquals(RalteFenProgramDetailActivity.class, app.top().getClass());
        // The detail screen starts with focus on program_info, and DOWN and UP move between it and
        // vip.
        assertEquals(R.id.program_info, focused(app));
        app.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.vip, focused(app));
        app.press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(R.id.program_info, focused(app));
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        app.run(500);
        assertEquals(RalteFenProgramDescInfoActivity.class, app.top().getClass());
    }

    @Test
    public void byRemoteALessonPlaysAfterTheServersPrerollAdvertToItsEndAndIsRecorded() throws Exception {
        signIn("ann");
        // playVideos(2000) sets each video to play for 2000 ms, so the 9000 ms run covers both the
        // advert and the lesson.
        AppDriver app = openMain().playVideos(2000);
        app.press(KeyEvent.KEYCODE_DPAD_DOWN);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        app.run(2500);
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.press(KeyEvent.KEYCODE_DPAD_DOWN);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // This key path from the main screen, through the program detail, ends in the video
        // player.
        assertEquals(VideoPlayerActivity.class, app.top().getClass());
        // The pre-roll advert's time-left label shows as soon as the player opens.
        assertTrue(app.top().findViewById(R.id.leftTime).isShown());
        Activity player = app.top();
        app.run(9000);
        // Once both videos end, the player is destroyed and the detail screen is back on top.
        assertTrue(player.isDestroyed());
        assertEquals(RalteFenProgramDetailActivity.class, app.top().getClass());
        final VideoPlayStatsResponse[] stats = {null};
        // Reloading play stats from the server must find exactly one recorded play.
        TrainManager.getInstance().loadVideoPlayStats(RuntimeEnvironment.getApplication(), (request, response, result) -> stats[0] = result);
        await(() -> stats[0] != null);
        assertEquals(1, stats[0].getStats().size());
    }

    /**
     * Each key gets 1500 ms so tab content and focus settle before the next press.
     */
    private void pressAndWait(AppDriver app, int... keys) throws Exception {
        for (int key : keys) {
            app.press(key);
            app.run(1500);
        }
    }

    @Test
    public void byRemoteTheTabColumnTheAvatarAndEachTabsContentAreReached() throws Exception {
        // Finishing daily 11 gives the recent tab the Warm-up entry that the walk below reaches.
        finishDailies(11);
        AppDriver app = openMain();
        // From the first card, LEFT reaches the tab column at trainPlan and RIGHT returns into the
        // content; LEFT then UP reaches the avatar above the tabs.
        pressAndWait(app, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(R.id.trainPlan, focused(app));
        pressAndWait(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.feature_training_layout, focused(app));
        pressAndWait(app, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(R.id.avatar, focused(app));
        pressAndWait(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ProfileActivity.class, app.top().getClass());
        // Back from the profile, two DOWNs from the avatar reach recentTrain, whose content shows
        // the Warm-up play; RIGHT then CENTER plays it.
        pressAndWait(app, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.recentTrain, focused(app));
        assertTrue(app.visibleTexts().contains("Warm-up"));
        pressAndWait(app, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(VideoPlayerActivity.class, app.top().getClass());
        pressAndWait(app, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.profile, focused(app));
        // The VIP tab's content shows the one-year price, and RIGHT enters its one-year plan.
        assertTrue(app.visibleTexts().contains("¥168/年"));
        pressAndWait(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.one_year_layout, focused(app));
        pressAndWait(app, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN);
        // appRecommend sits below profile, and its content opens a WebViewActivity on CENTER.
        assertEquals(R.id.appRecommend, focused(app));
        pressAndWait(app, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(WebViewActivity.class, app.top().getClass());
    }

    /** The signed-in user has finished these dailies of program 1, in this order. */
    private void finishDailies(int... dailies) throws Exception {
        // Plays belong to the signed-in user, so ann is signed in first.
        signIn("ann");
        for (int daily : dailies) {
            final ResultUtils[] r = {null};
            // Each request finishes daily n of program 1; the loop waits for the callback's result
            // before sending the next request.
            HttpClient.execute(new FinishDailyRequest(RuntimeEnvironment.getApplication(), 1, daily, null, null), ResultUtils.class, (q, s, x) -> r[0] = x);
            await(() -> r[0] != null);
            // The short pause keeps each play's finish time apart from the next.
            Thread.sleep(5);
        }
        // The server's plays are then loaded through TrainManager before any screen opens.
        syncPlays();
    }

    /**
     * Waits until the play stats load has called back, whatever its result.
     */
    private void syncPlays() throws Exception {
        final boolean[] synced = {false};
        TrainManager.getInstance().loadVideoPlayStats(RuntimeEnvironment.getApplication(), (q, r, x) -> synced[0] = true);
        await(() -> synced[0]);
    }

    @Test
    public void theRecentTabGroupsTodaysPlaysAndACellPlaysItsVideo() throws Exception {
        finishDailies(11, 12);
        AppDriver app = openMain();
        // Focusing the tab directly, without keys, switches the content to the recent list.
        app.top().findViewById(R.id.recentTrain).requestFocus();
        app.run(2000);
        assertTrue(content(app) instanceof RecentVideoFragment);
        List<String> texts = app.visibleTexts();
        assertTrue(texts.toString(), texts.contains("今日"));
        // Newest first: daily 12 (Core strength), finished after daily 11 (Warm-up), comes first.
        assertTrue(texts.indexOf("Core strength") < texts.indexOf("Warm-up"));

        // Two RIGHT presses then CENTER play a cell whose video bean, passed as JSON in
        // KEY_O_VIDEO_BEAN, has id 101.
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        app.run(500);
        assertEquals(VideoPlayerActivity.class, app.top().getClass());
        VideoInfo played = JsonUtils.fromJson(app.top().getIntent().getStringExtra("KEY_O_VIDEO_BEAN"), VideoInfo.class);
        assertEquals(101, played.getId());
    }

    @Test
    public void theRecentTabPutsOlderPlaysUnderYesterdayAndEarlier() throws Exception {
        finishDailies(11, 12, 13);
        // Daily 11 is moved back one day and daily 13 five days, leaving 12 on today; syncPlays
        // runs again to pick up the new dates.
        server.backdate(11, 1);
        server.backdate(13, 5);
        syncPlays();
        AppDriver app = openMain();
        app.top().findViewById(R.id.recentTrain).requestFocus();
        app.run(2000);
        List<String> texts = app.visibleTexts();
        int today = texts.indexOf("今日"), yesterday = texts.indexOf("昨日"), earlier = texts.indexOf("更早");
        // The expected order is: the 今日 heading, Core strength (12), the 昨日 heading, Warm-up (11,
        // one day back), the 更早 heading, then Stretching (13, five days back).
        assertTrue(texts.toString(), today >= 0 && today < texts.indexOf("Core strength") && texts.indexOf("Core strength") < yesterday);
        assertTrue(texts.toString(), yesterday < texts.indexOf("Warm-up") && texts.indexOf("Warm-up") < earlier && earlier < texts.indexOf("Stretching"));
    }

    @Test
    public void theVipTabShowsThePlansAndAPlanClickAsksALoggedOutUserToLogIn() throws Exception {
        AppDriver app = openMain();
        app.top().findViewById(R.id.profile).requestFocus();
        app.run(1500);
        assertTrue(content(app) instanceof PaymentFragment);
        assertEquals("¥168/年", ((TextView) app.top().findViewById(R.id.one_year)).getText().toString());
        // a price changed on the server shows on the next visit
        server.list("products").get(0).put("limitPrice", 158);
        // Leaving for the recent tab and coming back makes the VIP tab load its products again,
        // now priced at 158.
        app.top().findViewById(R.id.recentTrain).requestFocus();
        app.run(1000);
        app.top().findViewById(R.id.profile).requestFocus();
        app.run(1500);
        assertEquals("¥158/年", ((TextView) app.top().findViewById(R.id.one_year)).getText().toString());
        app.top().findViewById(R.id.one_year_layout).performClick();
        app.run(500);
        // Either LoginActivity or another screen whose class name contains Login passes.
        assertTrue(app.top() instanceof LoginActivity || app.top().getClass().getSimpleName().contains("Login"));
    }

    @Test
    public void theRecommendTabListsBonusAppsAndOneOpensItsLink() throws Exception {
        AppDriver app = openMain();
        app.top().findViewById(R.id.appRecommend).requestFocus();
        app.run(1500);
        assertTrue(content(app) instanceof RecommendFragment);
        // Each bonus app is a view with the id bonus, and the server lists two of them.
        List<View> items = viewsWithId(app.top().getWindow().getDecorView(), R.id.bonus);
        assertEquals(2, items.size());
        items.get(0).performClick();
        app.run(500);
        assertEquals(WebViewActivity.class, app.top().getClass());
        // The clicked app's link, a page on the server, reaches the web screen in its web_url
        // extra.
        assertEquals(server.getBaseUrl() + "/page/app", app.top().getIntent().getStringExtra("web_url"));
    }

    @Test
    public void aNewUsersGiftQrScannedOnThePhoneLeadsToTheVipTab() throws Exception {
        signIn("ann");
        Map<String, Object> link = new LinkedHashMap<String, Object>();
        // A custom-scheme link to the VIP page, stored as the launch data's recommendLink, turns
        // the recommend tab into the new-gift tab.
        link.put("url", "raltefen://com.raltefen.talrizo.tv/vip?url=" + server.getBaseUrl() + "/pages/vip.js");
        server.launchData().put("recommendLink", link);
        final boolean[] loaded = {false};
        // The config is reloaded and awaited before the main screen opens, so the screen sees the
        // link.
        AppConfig.getInstance().loadConfig(RuntimeEnvironment.getApplication(), (request, response, result) -> loaded[0] = true);
        await(() -> loaded[0]);
        AppDriver app = openMain();
        app.top().findViewById(R.id.appRecommend).requestFocus();
        app.run(1500);
        assertTrue(content(app) instanceof NewGiftFragment);
        // The QR image's URL carries the text to encode in its text parameter; that text is the
        // phone's URL, fetched here as a scan would fetch it.
        String qr = ((LazyLoadingImageView) app.top().findViewById(R.id.qrImage)).getUrl();
        String phone = Uri.parse(qr).getQueryParameter("text");
        // Reads the whole response using the \A delimiter; the reply must contain a status of "1".
        assertTrue(new Scanner(new URL(phone).openStream(), "UTF-8").useDelimiter("\\A").next().contains("\"status\":\"1\""));
        app.run(1500);
        // After the scan, the gift tab hides and the VIP tab is selected.
        assertEquals(View.GONE, app.top().findViewById(R.id.appRecommend).getVisibility());
        assertTrue(app.top().findViewById(R.id.profile).isSelected());
    }

    @Test
    public void aPopupAdvertShowsItsLandingPageOverTheMainScreen() throws Exception {
        // With popupChance at 100, this run always gets the popup.
        server.config().put("popupChance", 100);
        final boolean[] loaded = {false};
        AppConfig.getInstance().loadConfig(RuntimeEnvironment.getApplication(), (request, response, result) -> loaded[0] = true);
        await(() -> loaded[0]);
        AppDriver app = openMain();
        Fragment popup = ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.newBilli);
        // No popup shows on opening; it comes only after a delay.
        assertNull(popup);
        // Sixteen seconds of main-looper time carry the screen past the popup's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        app.run(300);
        popup = ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.newBilli);
        assertTrue(popup instanceof WebViewFragment);
        WebView web = (WebView) popup.getView().findViewById(R.id.webview);
        // The popup loads the server's offer page into its WebView.
        assertEquals(server.getBaseUrl() + "/page/offer", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backOpensTheExitScreenWhereCancelReturnsAndConfirmLeaves() throws Exception {
        final boolean[] splash = {false};
        // Splash adverts are loaded and awaited before the main screen opens.
        AdvertManager.getInstance().loadAdverts(RuntimeEnvironment.getApplication(), AdvertManager.POSITION_SPLASH, null, (request, response, result) -> splash[0] = true);
        await(() -> splash[0]);
        AppDriver app = openMain();
        Activity main = app.top();
        app.press(KeyEvent.KEYCODE_BACK);
        app.run(500);
        // With no exit advert yet, the first BACK opens the plain exit screen.
        assertEquals(ExitAppActivity.class, app.top().getClass());
        app.top().findViewById(R.id.cancel).performClick();
        app.run(500);
        assertSame(main, app.top());

        app.press(KeyEvent.KEYCODE_BACK);
        app.run(500);
        app.top().findViewById(R.id.confirm).performClick();
        app.run(500);
        // Confirming finishes the main screen.
        assertTrue(main.isFinishing());

        // the next start shows the exit advert that this run loaded
        app = openMain();
        main = app.top();
        app.press(KeyEvent.KEYCODE_BACK);
        // This time BACK opens the exit advert's web screen at once, with no run needed, showing
        // the server's goodbye page.
        assertEquals(ExitAppWebViewActivity.class, app.top().getClass());
        assertEquals(server.getBaseUrl() + "/page/goodbye", app.top().getIntent().getStringExtra("web_url"));
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // CENTER on the advert screen returns to the same main activity.
        assertSame(main, app.top());
        app.press(KeyEvent.KEYCODE_BACK);
        app.top().findViewById(R.id.confirm).performClick();
        app.run(500);
        assertTrue(main.isFinishing());
    }
}
