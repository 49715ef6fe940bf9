/*
 * Fetches coaches by id from /coach/byIds and keeps every coach the server returns in a concurrent
 * map, so getCachedCoach can read it from any thread without a lock. Coaches are never removed
 * from the map. A later answer replaces the entry that has the same id.
 */
package com.talrizo.core.business.coach;

import android.content.Context;

import com.talrizo.core.bean.Coach;
import com.talrizo.core.bean.response.CoachListResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The coaches of programs, loaded from the server by id and kept.
 */
public class CoachManager {

    private static final CoachManager instance = new CoachManager();
    private final Map<Long, Coach> coaches = new ConcurrentHashMap<Long, Coach>();

    public static CoachManager getInstance() {
        return instance;
    }

    public Coach getCachedCoach(Long id) {
        // A null id returns null without touching the map, since ConcurrentHashMap takes no null
        // keys.
        return id != null ? coaches.get(id) : null;
    }

    public void queryCoaches(Context context, Collection<Long> ids, final HttpClient.ResponseCallback<CoachListResponse> callback) {
        HttpClient.execute(new NoAuthRequest(context, "/coach/byIds").putList("ids", ids), CoachListResponse.class, new HttpClient.ResponseCallback<CoachListResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, CoachListResponse result) {
                // The map is filled before the callback runs, so the callback can read these
                // coaches back through getCachedCoach.
                if (ResultUtils.isSuccess(result) && result.getCoaches() != null) {
                    for (Coach c : result.getCoaches()) {
                        coaches.put(c.getId(), c);
                    }
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }
}
