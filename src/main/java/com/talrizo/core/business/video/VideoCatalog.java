/*
 * Holds videos by id in a concurrent map, filled from a file cache at init and from server lists.
 * It also keeps the CDN list from the latest successful answer and the CDN chosen to play from.
 * load and queryVideos both go through request, which merges the videos into the map, rewrites the
 * whole map to the file and replaces the CDN list. getPlayUrl joins a video with the current CDN
 * by swapping the URL's authority for the CDN host. The CDN fields are guarded by the instance
 * lock; the map needs no lock.
 */
package com.talrizo.core.business.video;

import android.content.Context;

import com.talrizo.core.bean.CdnInfo;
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
 * The lesson videos by id, loaded from the server and kept in a file, and the content networks
 * they can be played from.
 */
public class VideoCatalog {

    /**
     * File cache key under which every video seen so far is saved as one list.
     */
    private static final String KEY = "KEY_FILE_VIDEOS";
    private static final VideoCatalog instance = new VideoCatalog();

    /**
     * Concurrent because the response callback writes while other threads read; entries are only
     * added or replaced, never removed.
     */
    private final Map<Integer, VideoInfo> videos = new ConcurrentHashMap<Integer, VideoInfo>();
    /**
     * Always replaced as a whole and never changed in place, so the copy that getCdnList makes is
     * consistent.
     */
    private List<CdnInfo> cdnList = new ArrayList<CdnInfo>();
    /**
     * Null until setCurrentCdn is called; getPlayUrl then returns URLs just as the server gave
     * them.
     */
    private CdnInfo currentCdn;

    public static VideoCatalog getInstance() {
        return instance;
    }

    public void init(Context context) {
        List<VideoInfo> cached = FileCache.loadList(context, KEY, VideoInfo.class);
        if (cached != null) {
            // Cached entries go in first; a later server answer replaces any entry with the same
            // id.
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

    /** The content networks that videos can be played from; empty before the videos load. */
    public synchronized List<CdnInfo> getCdnList() {
        // Returns a copy, so callers cannot change the catalog's list.
        return new ArrayList<CdnInfo>(cdnList);
    }

    /** The network chosen to play from, or null for the first one. */
    public synchronized CdnInfo getCurrentCdn() {
        return currentCdn;
    }

    public synchronized void setCurrentCdn(CdnInfo cdn) {
        currentCdn = cdn;
    }

    /** True when the video of this id can be played from more than one network. */
    public synchronized boolean hasMultipleCdn(String videoId) {
        return cdnList.size() > 1;
    }

    /** The URL of the video from the current network: its host replaces the URL's host. */
    public synchronized String getPlayUrl(VideoInfo video, boolean hd) {
        // HD falls back to the normal URL when the HD one is null; the result is null when both
        // are null.
        String url = hd && video.getHdUrl() != null ? video.getHdUrl() : video.getUrl();
        if (url == null || currentCdn == null || currentCdn.getHost() == null) {
            return url;
        }
        android.net.Uri uri = android.net.Uri.parse(url);
        return uri.getAuthority() != null ? uri.buildUpon().encodedAuthority(currentCdn.getHost()).build().toString() : url;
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
                // The CDN check and the video check are separate, so a success without CDNs keeps
                // the old list while its videos still merge.
                if (ResultUtils.isSuccess(result) && result.getCdns() != null) {
                    synchronized (VideoCatalog.this) {
                        cdnList = new ArrayList<CdnInfo>(result.getCdns());
                    }
                }
                if (ResultUtils.isSuccess(result) && result.getVideos() != null) {
                    put(result.getVideos());
                    // Saves a snapshot of the whole map, not only this answer, so the file holds
                    // every video seen so far.
                    FileCache.save(context, KEY, new ArrayList<VideoInfo>(videos.values()));
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }
}
