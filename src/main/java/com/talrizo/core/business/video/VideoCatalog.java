package com.talrizo.core.business.video;

import android.content.Context;

import com.talrizo.core.bean.VideoInfo;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.VideoListResponse;
import com.talrizo.core.network.RequestHandle;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.util.FileCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lesson videos by id, loaded from the server and kept in a file.
 */
public class VideoCatalog {

    private static final String KEY = "KEY_FILE_VIDEOS";
    private static final VideoCatalog instance = new VideoCatalog();

    private final Map<Integer, VideoInfo> videos = new ConcurrentHashMap<Integer, VideoInfo>();

    public static VideoCatalog getInstance() {
        return instance;
    }

    public void init(Context context) {
        List<VideoInfo> cached = FileCache.loadList(context, KEY, VideoInfo.class);
        if (cached != null) {
            put(cached);
        }
    }

    private void put(List<VideoInfo> list) {
        for (VideoInfo v : list) {
            videos.put(v.getId(), v);
        }
    }

    /** The video, when it was loaded; else null. */
    public VideoInfo getVideo(int videoId) {
        return videos.get(videoId);
    }

    /** Loads all videos. */
    public RequestHandle load(Context context, HttpClient.ResponseCallback<VideoListResponse> callback) {
        return request(context, new HttpRequest(context, "/video/list"), callback);
    }

    /** Loads the videos with these ids. */
    public RequestHandle queryVideos(Context context, Collection<Integer> ids, HttpClient.ResponseCallback<VideoListResponse> callback) {
        return request(context, new HttpRequest(context, "/video/byIds").putList("ids", ids), callback);
    }

    private RequestHandle request(final Context context, HttpRequest request, final HttpClient.ResponseCallback<VideoListResponse> callback) {
        return HttpClient.execute(request, VideoListResponse.class, new HttpClient.ResponseCallback<VideoListResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, VideoListResponse result) {
                if (ResultUtils.isSuccess(result) && result.getVideos() != null) {
                    put(result.getVideos());
                    FileCache.save(context, KEY, new ArrayList<VideoInfo>(videos.values()));
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }
}
