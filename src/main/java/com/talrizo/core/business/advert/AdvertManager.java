/*
 * Works on adverts in three ways. loadAdverts fetches a position's list from /advert/list and
 * saves it in the file cache under one key per position, which getExitAdverts later reads back.
 * saveAdverts and consumeAdverts keep an in-memory set of adverts about to be shown, from which
 * getAdvert picks the one for before a video. The record and mark methods send one event per
 * advert to /advert/event without waiting for an answer. The in-memory set lasts only for the
 * process, while the cached lists outlast a restart.
 */
package com.talrizo.core.business.advert;

import android.content.Context;

import com.talrizo.core.app.App;
import com.talrizo.core.bean.Advert;
import com.talrizo.core.bean.response.AdvertResult;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.util.FileCache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The adverts of each position (splash, exit, before and after a video, popups), loaded from the
 * server and kept in the file cache for the next start, and what the user did with them, reported
 * back.
 */
public class AdvertManager {

    public static final String POSITION_SPLASH = "TV_YOGA_SPLASH";
    public static final String POSITION_EXIT = "TV_YOGA_EXIT";
    public static final String POSITION_VIDEO_PRE = "TV_YOGA_VIDEO_PRE";
    public static final String POSITION_VIDEO_SUF = "TV_YOGA_VIDEO_SUF";
    public static final String POSITION_POPUP = "TV_YOGA_POPUP";

    private static final AdvertManager instance = new AdvertManager();

    /**
     * Keyed by advert id in insertion order, so getAdvert returns the earliest saved pre-video
     * advert; saving the same id again replaces the advert but keeps its place.
     */
    private final Map<Long, Advert> saved = new LinkedHashMap<Long, Advert>();

    public static AdvertManager getInstance() {
        return instance;
    }

    /** Loads the splash and exit adverts. */
    public void load(Context context) {
        // Neither call has a callback; their lists only land in the file cache for later reads.
        loadAdverts(context, POSITION_SPLASH, null, null);
        loadAdverts(context, POSITION_EXIT, null, null);
    }

    /** Loads the adverts of a position; extra is sent as the request's tag when given. */
    public void loadAdverts(Context context, final String position, String extra, final HttpClient.ResponseCallback<AdvertResult> callback) {
        HttpRequest request = new NoAuthRequest(context, "/advert/list").put("position", position).put("extra", extra);
        HttpClient.execute(request, AdvertResult.class, new HttpClient.ResponseCallback<AdvertResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, AdvertResult result) {
                // A failed answer or a null list leaves the last cached list in place, so
                // getExitAdverts keeps serving it.
                if (ResultUtils.isSuccess(result) && result.getAdvers() != null) {
                    FileCache.save(App.getInstance(), "KEY_FILE_ADVERTS_" + position, result.getAdvers());
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    /** The exit adverts as the last load, of this start or an earlier one, left them. */
    public List<Advert> getExitAdverts() {
        // Reads the file on every call rather than keeping the list in memory.
        return FileCache.loadList(App.getInstance(), "KEY_FILE_ADVERTS_" + POSITION_EXIT, Advert.class);
    }

    /** The advert to play before a lesson, when one was saved. */
    public synchronized Advert getAdvert() {
        // Scans in insertion order and returns the first advert whose position is the pre-video
        // one; adverts of other positions are passed over.
        for (Advert a : saved.values()) {
            if (POSITION_VIDEO_PRE.equals(a.getPosition())) {
                return a;
            }
        }
        return null;
    }

    /** Keeps adverts that are about to be shown. */
    public synchronized void saveAdverts(Advert... adverts) {
        for (Advert a : adverts) {
            // Null entries in the arguments are skipped, so a caller can pass adverts it may not
            // have.
            if (a != null) {
                saved.put(a.getId(), a);
            }
        }
    }

    /** Forgets adverts that were used up. */
    public synchronized void consumeAdverts(Advert... adverts) {
        for (Advert a : adverts) {
            if (a != null) {
                // Removing an id that was never saved changes nothing.
                saved.remove(a.getId());
            }
        }
    }

    /**
     * Sends one request per non-null advert, with no callback, so the caller never sees a failure;
     * recordShow with three adverts sends three requests.
     */
    private void report(String event, Advert... adverts) {
        for (Advert a : adverts) {
            if (a != null) {
                HttpRequest request = new NoAuthRequest(null, "/advert/event").put("id", a.getId()).put("event", event);
                HttpClient.execute(request, null);
            }
        }
    }

    public void recordShow(Advert... adverts) {
        report("show", adverts);
    }

    public void recordClick(Advert advert) {
        report("click", advert);
    }

    public void markAdvertPlayed(Advert advert) {
        report("play", advert);
    }

    public void markAdvertDownloading(Advert advert) {
        report("downloading", advert);
    }

    public void markAdvertDownloaded(Advert advert) {
        report("downloaded", advert);
    }
}
