package com.talrizo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrizo.core.network.http.HttpClient;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.ReplacementServer;

/**
 * Starts the replacement server on a free loopback port and points the app at it.
 */
public abstract class ServerTestBase {

    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer(ReplacementServer.defaultDataFile(), 0);
        server.start();
        System.setProperty("api.base.url", server.getBaseUrl());
        HttpClient.setToken(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }
}
