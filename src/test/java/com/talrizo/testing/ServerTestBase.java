/*
 * Gives each test a fresh server and a reset app. Before each test it starts the replacement
 * server, points the api.base.url property at it, and clears the user, adverts and video line held
 * by app singletons that outlive a test. The helpers then drive the app's own sign-in and purchase
 * calls against that server. Each waits with await, which idles the Robolectric main looper until
 * a callback has set a flag.
 */
package com.talrizo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talrizo.core.bean.response.OrderResponse;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.advert.AdvertManager;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.business.user.UserService;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.core.network.http.HttpClient;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ReplacementServer;

/**
 * Starts the replacement server on a free loopback port and points the app at it.
 */
public abstract class ServerTestBase {

    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 leaves the choice of port to the system, so the base URL is read from the server
        // after start rather than fixed.
        server = new ReplacementServer(ReplacementServer.defaultDataFile(), 0);
        server.start();
        System.setProperty("api.base.url", server.getBaseUrl());
        // init has to come first; logout then clears any user the singleton still holds from an
        // earlier test.
        UserManager.getInstance().init(RuntimeEnvironment.getApplication());
        UserManager.getInstance().logout();
        // A new app: no advert saved and no video line chosen by an earlier run.
        while (AdvertManager.getInstance().getAdvert() != null) {
            AdvertManager.getInstance().consumeAdverts(AdvertManager.getInstance().getAdvert());
        }
        VideoCatalog.getInstance().setCurrentCdn(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the user in as the app does: the QR code of a new scene, confirmed by the phone, polled until confirmed. */
    public void signIn(String username) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        UserManager.getInstance().init(context);
        // nanoTime makes the scene new on every call (scene-u1 followed by the current nanosecond
        // count), so signing in twice never reuses an already confirmed scene.
        final String scene = "scene-" + username + System.nanoTime();
        // A one-element array, since lambdas may only capture effectively final locals; the
        // callback flips it.
        final boolean[] shown = {false};
        UserService.getInstance().getQrCodeUrl(context, scene, (request, response, result) -> shown[0] = true);
        await(() -> shown[0]);
        server.confirmQrLogin(scene, username);
        // The callback is empty because success is judged by isLoggedIn below.
        UserService.getInstance().pollQrLogin(context, scene, (request, response, result) -> { });
        await(() -> UserManager.getInstance().isLoggedIn());
        // as the main screen does for a signed-in user
        syncPurchases();
    }

    /** Loads the signed-in user's purchases, as the main screen does. */
    public void syncPurchases() throws Exception {
        final boolean[] synced = {false};
        PurchaseManager.getInstance().syncPurchases(RuntimeEnvironment.getApplication(), (request, response, result) -> synced[0] = true);
        await(() -> synced[0]);
    }

    /** Buys a product for the signed-in user, the payment confirmed by the server's provider. */
    public void buy(long productId) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final OrderResponse[] order = {null};
        // productId is narrowed to int, so ids beyond the int range wrap; if the callback never
        // gives a result, the await below fails after ten seconds.
        PurchaseManager.getInstance().createOrder(context, null, (int) productId, 9, (request, response, result) -> order[0] = result);
        await(() -> order[0] != null);
        server.markPaid(order[0].getDeviceOrder().getId());
        final boolean[] done = {false};
        // The refresh comes after the order is marked paid, so the user it loads reflects the
        // payment.
        UserManager.getInstance().refreshUser(context, true, (request, response, result) -> done[0] = true);
        await(() -> done[0]);
    }

    /** The views of a tree with the given id, in view order. */
    public static List<View> viewsWithId(View root, int id) {
        // Depth-first with the parent before its children, so a root and its child that both have
        // the id give [root, child].
        List<View> out = new ArrayList<View>();
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(viewsWithId(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so one that already holds returns without idling. Each
        // round sleeps 5 ms of real time and idles 5 ms of looper time. Exceptions thrown by the
        // condition pass straight through.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }
}
