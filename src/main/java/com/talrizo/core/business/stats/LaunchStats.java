/*
 * Sends a launch report without a session, carrying the channel and version name from AppManager,
 * an optional member flag and a source number. Both public methods build the same request through
 * report.
 */
package com.talrizo.core.business.stats;

import android.content.Context;

import com.talrizo.core.app.AppManager;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.network.http.HttpClient;

/**
 * Tells the server that the app started, with its channel and version, and whether the user is
 * a member.
 */
public class LaunchStats {

    private static final LaunchStats instance = new LaunchStats();

    public static LaunchStats getInstance() {
        return instance;
    }

    public void reportLaunch(Context context, HttpClient.ResponseCallback<ResultUtils> callback) {
        // A plain launch sends vip as null and source as 0.
        report(context, null, 0, callback);
    }

    public void reportLaunchWithVip(Context context, boolean vip, int source, HttpClient.ResponseCallback<ResultUtils> callback) {
        report(context, vip, source, callback);
    }

    /**
     * vip is a boxed Boolean, so a launch that carries no membership information can send null.
     */
    private void report(Context context, Boolean vip, int source, HttpClient.ResponseCallback<ResultUtils> callback) {
        NoAuthRequest request = new NoAuthRequest(context, "/stats/launch");
        request.put("channel", AppManager.getInstance().getChannel()).put("version", AppManager.getInstance().getVersionName())
                .put("vip", vip).put("source", source);
        HttpClient.execute(request, ResultUtils.class, callback);
    }
}
