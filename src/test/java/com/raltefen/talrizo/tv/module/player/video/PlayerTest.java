/*
 * Robolectric tests that drive the video player end to end against the test server. Each test
 * reaches the player the way a user does, by clicking a lesson on a program's detail screen, then
 * checks the video path the player was given and how it handles completion, the menu settings and
 * a preroll advert. startApp must finish loading both the video catalog and the programs before
 * the detail screen is launched. Real playback never happens, so player state is read through
 * Robolectric's ShadowVideoView, and the prepared and completion listeners are fired by hand.
 */
package com.raltefen.talrizo.tv.module.player.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.module.program.detail.RalteFenProgramDetailActivity;
import com.raltefen.talrizo.tv.ui.video.VideoView;
import com.talrizo.core.bean.Advert;
import com.talrizo.core.bean.response.VideoPlayStatsResponse;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.advert.AdvertManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.core.train.TrainManager;
import com.talrizo.testing.AppDriver;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends ServerTestBase {

    /**
     * Starts both loads at once and waits until each callback has run. There is one flag per load,
     * so neither load can end the wait alone. The callbacks only set the flags, so any load that
     * calls back, whatever its result, counts as done.
     */
    private void startApp() throws Exception {
        final boolean[] done = {false, false};
        VideoCatalog.getInstance().load(RuntimeEnvironment.getApplication(), (request, response, result) -> done[0] = true);
        TrainManager.getInstance().loadPrograms(RuntimeEnvironment.getApplication(), (request, response, result) -> done[1] = true);
        await(() -> done[0] && done[1]);
    }

    /** Opens program 1's detail and clicks its first lesson, as the user does. */
    private AppDriver playFirstLesson() throws Exception {
        startApp();
        // The detail screen reads its program from the KEY_I_PROGRAM_ID extra. In the tests below,
        // program 1's first lesson plays the media file v101.mp4.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RalteFenProgramDetailActivity.class).putExtra("KEY_I_PROGRAM_ID", 1);
        AppDriver app = new AppDriver().launch(RalteFenProgramDetailActivity.class, intent);
        // Advances the driver 2500 ms so the detail screen's loading and list layout are complete
        // before rows are looked up.
        app.run(2500);
        // Every lesson row holds a view with this id. The click goes to the parent of the match at
        // index 1, the row that is clicked in the user's place.
        List<View> rows = viewsWithId(app.top().getWindow().getDecorView(), R.id.feature_training_layout);
        ((View) rows.get(1).getParent()).performClick();
        app.run(1000);
        // Fails here if the click led to a login or membership screen instead, so callers always
        // start from the player.
        assertEquals(VideoPlayerActivity.class, app.top().getClass());
        return app;
    }

    /**
     * Looks up the player's view by id on the given activity and returns its Robolectric shadow,
     * which records the path and listeners set on it.
     */
    private static ShadowVideoView player(Activity a) {
        return shadowOf((VideoView) a.findViewById(R.id.videoView));
    }

    @Test
    public void aLessonPlaysAndIsRecordedWhenPlayedToItsEnd() throws Exception {
        signIn("ann");
        AppDriver app = playFirstLesson();
        Activity player = app.top();
        ShadowVideoView video = player(player);
        // With no preroll advert the path is set as soon as the player opens: the server's base
        // URL followed by /media/v101.mp4.
        assertEquals(server.getBaseUrl() + "/media/v101.mp4", video.getVideoPath());
        // Robolectric never prepares the video on its own, so the test fires the prepared
        // listener. The player must then start the video, which shows as the START state.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Completion is fired as if the video had run to its end. After the 2000 ms run the player
        // must be finishing with RESULT_OK.
        video.getOnCompletionListener().onCompletion(null);
        app.run(2000);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // The completed play is read back from the server: the first stat must be for video 101,
        // and the user's total training time must be 300 after this one lesson.
        final VideoPlayStatsResponse[] stats = {null};
        TrainManager.getInstance().loadVideoPlayStats(RuntimeEnvironment.getApplication(), (request, response, result) -> stats[0] = result);
        await(() -> stats[0] != null);
        assertEquals(101, stats[0].getStats().get(0).getVideoId());
        assertEquals(300, UserManager.getInstance().getTrainingStat().getTotalTime());
    }

    @Test
    public void theMenuKeyOpensTheSettingsWhereHdTheLineAndThePlayerReloadTheVideo() throws Exception {
        // Signs in and buys 101 so the lesson is unlocked and the HD option is offered in the
        // settings.
        signIn("vip");
        buy(101);
        AppDriver app = playFirstLesson();
        Activity player = app.top();
        // MENU must show the settings panel with the HD option visible.
        app.press(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, player.findViewById(R.id.settingContent).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.hd).getVisibility());
        // Choosing HD must turn the user's HD setting on and reload the video from the -hd file.
        player.findViewById(R.id.hd).performClick();
        app.run(500);
        assertTrue(UserManager.getInstance().isHdEnabled());
        assertEquals(server.getBaseUrl() + "/media/v101-hd.mp4", player(player).getVideoPath());

        // Focusing the line row fills cdn_layout with the choices. Child 1 is the second line,
        // which keeps the HD file and changes only the host.
        player.findViewById(R.id.video_cdn_layout).requestFocus();
        app.run(500);
        ((ViewGroup) player.findViewById(R.id.cdn_layout)).getChildAt(1).performClick();
        app.run(500);
        String line2 = server.getBaseUrl().replace("127.0.0.1", "localhost") + "/media/v101-hd.mp4";
        assertEquals(line2, player(player).getVideoPath());

        // Switching to the other player must hide videoView, show ijkVideoView and hand it the
        // same line and HD path, so neither earlier choice is lost by the switch.
        player.findViewById(R.id.video_player_layout).requestFocus();
        app.run(500);
        player.findViewById(R.id.ijkPlayer).performClick();
        app.run(500);
        assertFalse(UserManager.getInstance().isDefaultPlayer());
        assertEquals(View.GONE, player.findViewById(R.id.videoView).getVisibility());
        // The view is cast to the platform VideoView so Robolectric's shadow can read its path.
        android.widget.VideoView ijk = (android.widget.VideoView) player.findViewById(R.id.ijkVideoView);
        assertEquals(View.VISIBLE, ijk.getVisibility());
        assertEquals(line2, shadowOf(ijk).getVideoPath());
    }

    @Test
    public void thePrerollAdvertCountsDownThenTheLessonPlays() throws Exception {
        signIn("bob");
        // Saves a 2000 ms preroll advert before the player opens, so the advert is already present
        // when the player starts.
        Advert pre = new Advert();
        pre.setId(2);
        pre.setPosition(AdvertManager.POSITION_VIDEO_PRE);
        pre.setImageUrl(server.getBaseUrl() + "/media/ad-pre.png");
        pre.setDuration(2000L);
        AdvertManager.getInstance().saveAdverts(pre);

        AppDriver app = playFirstLesson();
        Activity player = app.top();
        // While the advert runs, its countdown is shown and no video path has been set yet.
        assertTrue(player.getWindow().getDecorView().findViewById(R.id.leftTime).isShown());
        assertNull(player(player).getVideoPath());
        // About 1000 ms of the 2000 ms advert pass while the player opens, so roughly one second
        // is left. Depending on timing and rounding the text reads 1 or 0, and both are accepted.
        String left = ((TextView) player.findViewById(R.id.leftTime)).getText().toString();
        assertTrue(left, left.equals("0") || left.equals("1"));
        // Once the advert's time has passed, the countdown view is removed from the layout
        // entirely (findViewById gives null), and only then is the lesson's path set.
        app.run(2000);
        assertNull(player.findViewById(R.id.leftTime));
        assertEquals(server.getBaseUrl() + "/media/v101.mp4", player(player).getVideoPath());
    }
}
