/*
 * Tests TrainManager's caching and server sync. started() builds a fresh manager loaded from the
 * device caches, as the app has it after a start, so a second started() acts as a restart.
 * loadCatalogue fetches the categories from the server and waits for them. Tests that use per-user
 * endpoints sign in first.
 */
package com.talrizo.core.train;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.format.DateUtils;

import com.talrizo.core.api.program.request.SubmitPlansRequest;
import com.talrizo.core.bean.response.ProgramStatResponse;
import com.talrizo.core.bean.response.PurchaseStatusResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.TrainingResponse;
import com.talrizo.core.bean.response.VideoPlayStatsResponse;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.util.FileCache;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrainManagerTest extends ServerTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A manager as the app has it after a start: loaded from the caches of this device. */
    private TrainManager started() {
        // Each call makes a new instance, so two managers share state only through what load reads
        // from the caches.
        TrainManager tm = new TrainManager();
        tm.load(context);
        return tm;
    }

    private void loadCatalogue(TrainManager tm) throws Exception {
        final ResultUtils[] got = {null};
        // The categories answer arrives through the callback; its result is checked for success
        // once await sees it.
        tm.loadProgramCats(context, (request, response, result) -> got[0] = result);
        await(() -> got[0] != null);
        assertTrue(got[0].isSuccess());
    }

    @Test
    public void categoriesAndProgramsAreReadBackFromTheCacheAfterARestart() throws Exception {
        // Loading the catalogue once must write it to the cache, so the restarted manager below
        // has it without any request.
        loadCatalogue(started());
        // new-program marks: one of today, one past the 14 days
        NewProgramCache marks = new NewProgramCache();
        Map<Integer, Long> times = new HashMap<Integer, Long>();
        times.put(1, System.currentTimeMillis());
        times.put(2, System.currentTimeMillis() - 15 * DateUtils.DAY_IN_MILLIS);
        marks.setMarks(times);
        FileCache.save(context, "KEY_FILE_NEWEST_PROGRAMS", marks);
        TrainManager restarted = started();
        // Values from the served catalogue: an essence category named "Featured", two normal
        // categories, program 2 titled "Dance workout" and three online programs.
        assertEquals("Featured", restarted.getProgramCats().getCatEssence().getName());
        assertEquals(2, restarted.getProgramCats().getCatsNormal().size());
        assertEquals("Dance workout", restarted.getProgram(2).getTitle());
        assertEquals(3, restarted.getOnlinePrograms().size());
        // the trimmed marks are what the next start reads
        assertTrue(started().isNewProgram(1));
        assertFalse(started().isNewProgram(2));
    }

    @Test
    public void finishingADailyRecordsTheTrainingAndUpdatesThePlayStats() throws Exception {
        signIn("ann");
        TrainManager tm = started();
        loadCatalogue(tm);
        // The program is joined before its daily is finished, as in the app.
        tm.joinPrograms(tm.getProgram(1));
        final TrainingResponse[] done = {null};
        tm.finishDaily(context, 1, 12, null, null, (request, response, result) -> done[0] = result);
        await(() -> done[0] != null);
        assertTrue(done[0].isSuccess());
        // Finishing through TrainManager must also update the training stat held by UserManager to
        // the 900 that the server returns.
        assertEquals(900, UserManager.getInstance().getTrainingStat().getTotalTime());

        final VideoPlayStatsResponse[] videos = {null};
        tm.loadVideoPlayStats(context, (request, response, result) -> videos[0] = result);
        await(() -> videos[0] != null);
        // Video 102 is the one the test expects this daily to have played, so its play count rises
        // to 1 once the stats are reloaded.
        assertEquals(1, tm.getVideoPlayStat(102).getCount());

        final ProgramStatResponse[] stat = {null};
        tm.loadProgramStat(context, 1, (request, response, result) -> stat[0] = result);
        await(() -> stat[0] != null);
        assertEquals(1, tm.getProgramStat(1).getPlayCount());
    }

    @Test
    public void recoveringPlansRestoresWhatTheServerHolds() throws Exception {
        signIn("bob");
        final ResultUtils[] submitted = {null};
        // The plan is sent straight through HttpClient, bypassing TrainManager, so only the server
        // holds it. That is why getTrainPlan(3) is still null after the catalogue load.
        HttpClient.execute(new SubmitPlansRequest(context, Arrays.asList(3), Arrays.asList(31)), ResultUtils.class,
                (request, response, result) -> submitted[0] = result);
        await(() -> submitted[0] != null);

        TrainManager tm = started();
        loadCatalogue(tm);
        assertNull(tm.getTrainPlan(3));
        final ResultUtils[] recovered = {null};
        tm.recoverPlans(context, (request, response, result) -> recovered[0] = result);
        await(() -> recovered[0] != null);
        // recoverPlans must restore the server's plan for program 3 as joined, with mode 1.
        assertTrue(tm.getTrainPlan(3).isJoin());
        assertEquals(1, tm.getTrainPlan(3).getMode());
    }

    @Test
    public void aLogoutClearsTheUsersPlans() throws Exception {
        signIn("cat");
        TrainManager tm = started();
        loadCatalogue(tm);
        tm.joinPrograms(tm.getProgram(1));
        assertTrue(tm.getTrainPlan(1).isJoin());
        // joining again with another program joins that one too
        tm.joinPrograms(tm.getProgram(1), tm.getProgram(2));
        assertTrue(tm.getTrainPlan(2).isJoin());
        UserManager.getInstance().logout();
        // Logout clears the plans asynchronously, so the test polls until both plans are gone
        // rather than checking once.
        await(() -> tm.getTrainPlan(1) == null && tm.getTrainPlan(2) == null);
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void aProgramIsUnpaidUntilTheServerHasThePayment() throws Exception {
        signIn("dan");
        final PurchaseStatusResponse[] status = {null};
        // Program 3 has no payment on the server, so both the fetched status and the manager's own
        // view must say unpaid.
        PurchaseManager.getInstance().queryPurchaseStatus(context, 3, (request, response, result) -> status[0] = result);
        await(() -> status[0] != null);
        assertTrue(status[0].isSuccess());
        assertFalse(PurchaseStatusResponse.isPurchased(status[0]));
        assertFalse(PurchaseManager.getInstance().isProgramPurchased(3));
    }
}
