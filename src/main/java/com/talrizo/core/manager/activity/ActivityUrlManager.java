/*
 * Fetches the current activity without a session and keeps the ActivityInfo of the last successful
 * answer for getActivityInfo. The field is read and written under the instance lock, because the
 * answer arrives on the HTTP callback.
 */
package com.talrizo.core.manager.activity;

import android.content.Context;

import com.talrizo.core.bean.ActivityInfo;
import com.talrizo.core.bean.response.ActivityUrlResult;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;

/**
 * The app's current activity (a promotion) and its page, for the channel.
 */
public class ActivityUrlManager {

    private static final ActivityUrlManager instance = new ActivityUrlManager();
    /**
     * Null until a request succeeds; a success whose info is null sets it back to null.
     */
    private ActivityInfo activityInfo;

    public static ActivityUrlManager getInstance() {
        return instance;
    }

    public synchronized ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    public void requestActivityUrl(Context context, boolean channelFlag, final HttpClient.ResponseCallback<ActivityUrlResult> callback) {
        HttpRequest request = new NoAuthRequest(context, "/activity/url").put("channelFlag", channelFlag);
        HttpClient.execute(request, ActivityUrlResult.class, new HttpClient.ResponseCallback<ActivityUrlResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ActivityUrlResult result) {
                // A failed answer keeps the previous info; the callback is optional and, when
                // given, hears of every result.
                if (ResultUtils.isSuccess(result)) {
                    synchronized (ActivityUrlManager.this) {
                        activityInfo = result.getActivityInfo();
                    }
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }
}
