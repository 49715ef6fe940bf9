/*
 * Exercises HttpClient end to end against the local test server. Requests run asynchronously, Got
 * keeps what the callback delivers, and call waits for it with await. The tests cover mapping JSON
 * into response beans, failure for an unknown path and for a stopped server, the global error
 * listener when sessions expire, an order's paid status, and a finished daily showing up in the
 * stats after signIn.
 */
package com.talrizo.core.network;

import static org.junit.Assert.*;

import android.content.Context;

import com.talrizo.core.api.program.request.ProgramListRequest;
import com.talrizo.core.api.user.train.DailyStatsRequest;
import com.talrizo.core.api.user.train.FinishDailyRequest;
import com.talrizo.core.bean.response.DailyPlayStatsResponse;
import com.talrizo.core.bean.response.OrderResponse;
import com.talrizo.core.bean.response.ProgramListResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.TrainingResponse;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class HttpClientTest extends ServerTestBase {

    /**
     * Keeps the response, the mapped bean and a done flag. The flag is set last, so once await
     * sees it, both other fields hold what the client delivered.
     */
    static class Got<T> implements HttpClient.ResponseCallback<T> {
        HttpResponse response;
        T result;
        boolean done;

        @Override
        public void onResponse(HttpRequest request, HttpResponse response, T result) {
            this.response = response;
            this.result = result;
            done = true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * HttpClient.execute maps the answer into the given type before calling back. The result is
     * therefore already a ProgramListResponse or another bean class, or null when mapping was not
     * possible.
     */
    private <T> Got<T> call(HttpRequest request, Class<T> type) throws Exception {
        final Got<T> got = new Got<T>();
        HttpClient.execute(request, type, got);
        await(() -> got.done);
        return got;
    }

    @Test
    public void answerMapsIntoItsResponseBean() throws Exception {
        ProgramListResponse r = call(new ProgramListRequest(context, true), ProgramListResponse.class).result;
        assertTrue(r.isSuccess());
        // The expected numbers are the catalogue the test server serves: three programs, the first
        // with three dailies, of which the second has video id 102. The photo URL is expected to
        // begin with the server's base URL.
        assertEquals(3, r.getPrograms().size());
        assertEquals(3, r.getPrograms().get(0).getProgramDailyList().size());
        assertEquals(102, r.getPrograms().get(0).getProgramDailyList().get(1).getVideoId());
        assertTrue(r.getPrograms().get(0).getPhoto().startsWith(server.getBaseUrl()));
    }

    @Test
    public void failingStatusReachesTheCallbackAsFailure() throws Exception {
        // An unknown path must come back as an unsuccessful response with no mapped result.
        Got<ResultUtils> got = call(new HttpRequest(context, "/no/such/path"), ResultUtils.class);
        assertFalse(got.response.isSuccess());
        assertNull(got.result);
        // With nothing listening, the test expects the response code -1 and a result that
        // ResultUtils.isSuccess does not accept.
        server.stop();
        got = call(new ProgramListRequest(context, true), ResultUtils.class);
        assertEquals(-1, got.response.getCode());
        assertFalse(ResultUtils.isSuccess(got.result));
    }

    @Test
    public void refusedTokenReachesTheErrorListener() throws Exception {
        final int[] errors = {0};
        // Listeners are process-wide, so this one is removed in finally to keep it from counting
        // errors in later tests. It counts each call and returns true.
        HttpClient.ErrorListener l = (request, response) -> {
            errors[0]++;
            return true;
        };
        HttpClient.addErrorListener(l);
        try {
            signIn("ann");
            // After the server expires the session, the request must come back marked
            // token-invalid and the listener must be called exactly once.
            server.expireSessions();
            ResultUtils r = call(new DailyStatsRequest(context, 1), ResultUtils.class).result;
            assertTrue(ResultUtils.isTokenInvalid(r));
            assertEquals(1, errors[0]);
        } finally {
            HttpClient.removeErrorListener(l);
        }
    }

    @Test
    public void anOrderCreatedByTheAppReadsBackUnpaid() throws Exception {
        signIn("eve");
        final OrderResponse[] created = {null};
        // The order is created through PurchaseManager, so the id read back comes from the app's
        // own order. Its status must stay unpaid until the server's markPaid.
        PurchaseManager.getInstance().createOrder(context, null, 101, 9, (request, response, result) -> created[0] = result);
        await(() -> created[0] != null);
        long id = created[0].getDeviceOrder().getId();
        OrderResponse status = call(new HttpRequest(context, "/order/status").put("orderId", id), OrderResponse.class).result;
        assertTrue(status.isSuccess());
        assertFalse(status.getDeviceOrder().isPaid());
        server.markPaid(id);
        status = call(new HttpRequest(context, "/order/status").put("orderId", id), OrderResponse.class).result;
        assertTrue(status.getDeviceOrder().isPaid());
    }

    @Test
    public void finishedDailyShowsInTheStatsAfterwards() throws Exception {
        signIn("ann");
        // 12 is the program daily id, which the stats later report. The server's answer is
        // expected to give a length of 900 and the same total in the training stat.
        TrainingResponse t = call(new FinishDailyRequest(context, 1, 12, null, null), TrainingResponse.class).result;
        assertTrue(t.isSuccess());
        assertEquals(900, t.getLength());
        assertEquals(900, t.getTrainingStat().getTotalTime());
        // The stats are asked for with the id of the user cached by signIn. They must then hold
        // exactly one entry, for daily 12, with a count of 1.
        DailyPlayStatsResponse stats = call(new DailyStatsRequest(context, UserManager.getInstance().getCachedUser().getId()), DailyPlayStatsResponse.class).result;
        assertEquals(1, stats.getStats().size());
        assertEquals(12, stats.getStats().get(0).getProgramDailyId());
        assertEquals(1, stats.getStats().get(0).getCount());
    }
}
