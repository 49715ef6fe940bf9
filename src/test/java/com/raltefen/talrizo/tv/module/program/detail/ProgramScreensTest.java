/*
 * Robolectric tests of the program screens against the test server. They cover locked and playable
 * lessons on the detail screen, where a lesson click leads depending on sign-in and purchases, a
 * program the app has not loaded yet, the preview handing over to the detail, and the description
 * screen. openDetail loads the video catalog first, as at app start, then launches the detail with
 * a program id extra. It runs the driver so the list is built before views are queried. visible
 * counts views on screen, and firstLessonOpens reports which screen a first-lesson click ends on.
 */
package com.raltefen.talrizo.tv.module.program.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.module.billing.pay.RalteFenPaymemberActivity;
import com.raltefen.talrizo.tv.module.player.video.VideoPlayerActivity;
import com.raltefen.talrizo.tv.module.user.WeChatLoginActivity;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.testing.AppDriver;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProgramScreensTest extends ServerTestBase {

    /** The videos are loaded as at the app's start. */
    private void startApp() throws Exception {
        // A single flag set by the load's callback. The wait ends once that callback runs,
        // whatever the load's result.
        final boolean[] done = {false};
        VideoCatalog.getInstance().load(RuntimeEnvironment.getApplication(), (request, response, result) -> done[0] = true);
        await(() -> done[0]);
    }

    /**
     * Each call launches a fresh detail screen, so calling it again after signing in or buying
     * reads the new state at launch.
     */
    private AppDriver openDetail(int programId) throws Exception {
        startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RalteFenProgramDetailActivity.class).putExtra("KEY_I_PROGRAM_ID", programId);
        AppDriver app = new AppDriver().launch(RalteFenProgramDetailActivity.class, intent);
        app.run(2500);
        return app;
    }

    /**
     * Counts only views really on screen. isShown also needs every ancestor to be visible, so an
     * icon inside a hidden row is not counted. An empty list gives 0.
     */
    private static int visible(List<View> views) {
        int n = 0;
        for (View v : views) {
            if (v.isShown()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void lessonsAreLockedUntilTheUserMayPlayThem() throws Exception {
        AppDriver app = openDetail(2);
        View root = app.top().getWindow().getDecorView();
        // Signed out, program 2 must show its title and lesson, with both lessons locked and no
        // play button shown.
        assertEquals("Dance workout", ((TextView) app.top().findViewById(R.id.program_title)).getText().toString());
        assertTrue(app.visibleTexts().contains("Basic steps"));
        assertEquals(2, visible(viewsWithId(root, R.id.lock_img)));
        assertEquals(0, visible(viewsWithId(root, R.id.play_btn)));

        // After signing in and buying 101, the detail is reopened and both lessons must show a
        // play button and no lock.
        signIn("vip");
        buy(101);
        app = openDetail(2);
        root = app.top().getWindow().getDecorView();
        assertEquals(0, visible(viewsWithId(root, R.id.lock_img)));
        assertEquals(2, visible(viewsWithId(root, R.id.play_btn)));
    }

    @Test
    public void aLessonClickStartsThePlayerWithTheProgramAndDaily() throws Exception {
        signIn("ann");
        AppDriver app = openDetail(1);
        // Index 2 is the row after the one firstLessonOpens clicks. Its daily id must reach the
        // player as 12, together with the program id.
        List<View> lessons = viewsWithId(app.top().getWindow().getDecorView(), R.id.feature_training_layout);
        View row = (View) lessons.get(2).getParent();
        row.performClick();
        app.run(500);
        assertEquals(VideoPlayerActivity.class, app.top().getClass());
        Intent started = app.top().getIntent();
        // The default of -1 makes a missing extra fail the assertion instead of matching.
        assertEquals(1, started.getIntExtra("KEY_I_PROGRAM_ID", -1));
        assertEquals(12, started.getIntExtra("KEY_I_DAILY_ID", -1));
    }

    /** The screen that the first lesson of the program's detail opens. */
    private Class<?> firstLessonOpens(int programId) throws Exception {
        AppDriver app = openDetail(programId);
        ((View) viewsWithId(app.top().getWindow().getDecorView(), R.id.feature_training_layout).get(1).getParent()).performClick();
        app.run(1000);
        return app.top().getClass();
    }

    @Test
    public void aLessonOpensThePlayerForAMemberTheMembershipPageForANonMemberAndTheLoginWhenLoggedOut() throws Exception {
        // The same user is sent to the membership page first. After buying 101 and syncing
        // purchases, the user is sent to the player. After logging out, even program 1 leads to
        // the login screen.
        signIn("ned");
        assertEquals(RalteFenPaymemberActivity.class, firstLessonOpens(2));
        buy(101);
        syncPurchases();
        assertEquals(VideoPlayerActivity.class, firstLessonOpens(2));
        UserManager.getInstance().logout();
        assertEquals(WeChatLoginActivity.class, firstLessonOpens(1));
    }

    @Test
    public void aProgramNewOnTheServerShowsItsLessonOnceItsVideoLoadsAndAnUnknownOneCloses() throws Exception {
        // Copies the first video and the third program from the server's lists into new maps, then
        // changes their ids so they are unknown to the app. The result is video 401 and program 4,
        // whose only daily, 41, points at video 401.
        Map<String, Object> video = new LinkedHashMap<String, Object>(server.list("videos").get(0));
        video.put("id", 401);
        video.put("title", "Evening stretch");
        server.list("videos").add(video);
        Map<String, Object> program = new LinkedHashMap<String, Object>(server.list("programs").get(2));
        // The program's programDailyList is read as a list of maps, and its first entry is copied
        // as the template for daily 41.
        Map<String, Object> daily = new LinkedHashMap<String, Object>(((List<Map<String, Object>>) program.get("programDailyList")).get(0));
        daily.put("id", 41);
        daily.put("programId", 4);
        daily.put("videoId", 401);
        program.put("id", 4);
        program.put("programDailyList", Collections.singletonList(daily));
        server.list("programs").add(program);

        // opened by a link before the app has this program or its video
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RalteFenProgramDetailActivity.class).putExtra("KEY_I_PROGRAM_ID", 4);
        // No startApp runs here, so the detail screen has to fetch program 4 and video 401 itself.
        // If the lesson title is missing, the assertion message prints every visible text.
        AppDriver app = new AppDriver().launch(RalteFenProgramDetailActivity.class, intent);
        app.run(2500);
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("Evening stretch"));

        // The same intent is reused with an id the server does not have. The detail must close,
        // leaving no activity on top after 1500 ms.
        intent.putExtra("KEY_I_PROGRAM_ID", 999);
        app = new AppDriver().launch(RalteFenProgramDetailActivity.class, intent);
        app.run(1500);
        assertNull(app.top());
    }

    @Test
    public void thePreviewMovesOnToTheDetailForAPurchasedProgram() throws Exception {
        signIn("bob");
        buy(203);
        // After buying 203, opening the preview of program 3 must hand over to the detail screen
        // with the same program id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RalteFenProgramPreviewActivity.class).putExtra("KEY_I_PROGRAM_ID", 3);
        AppDriver app = new AppDriver().launch(RalteFenProgramPreviewActivity.class, intent);
        app.run(2000);
        assertEquals(RalteFenProgramDetailActivity.class, app.top().getClass());
        assertEquals(3, app.top().getIntent().getIntExtra("KEY_I_PROGRAM_ID", -1));
    }

    @Test
    public void theDescriptionScreenShowsItsTitleAndTextAndClosesWithoutText() {
        // The description screen takes its title and text as string extras. When the text extra is
        // left out, the screen is finishing right after setup.
        Intent intent = new Intent().putExtra("KEY_S_PROGRAM_TITLE", "Yoga mornings").putExtra("KEY_S_PROGRAM_DESC", "A calm start.");
        RalteFenProgramDescInfoActivity a = Robolectric.buildActivity(RalteFenProgramDescInfoActivity.class, intent).setup().get();
        assertEquals("Yoga mornings", ((TextView) a.findViewById(R.id.program_name)).getText().toString());
        assertEquals("A calm start.", ((TextView) a.findViewById(R.id.program_info)).getText().toString());
        a = Robolectric.buildActivity(RalteFenProgramDescInfoActivity.class, new Intent().putExtra("KEY_S_PROGRAM_TITLE", "x")).setup().get();
        assertTrue(a.isFinishing());
    }
}
