/*
 * Sends the userId parameter as a long on /user/train/videoStats; it is the video counterpart of
 * DailyStatsRequest.
 */
package com.talrizo.core.api.user.train;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

/**
 * Fetches how often and when the user played each video.
 */
public class VideoStatsRequest extends HttpRequest {

    public VideoStatsRequest(Context context, long userId) {
        super(context, "/user/train/videoStats");
        put("userId", userId);
    }
}
