/*
 * Sends the events that EventTracker collected as one JSON string, in a session-free request on
 * the app context, and ignores the answer.
 */
package com.talrizo.core.business.stats;

import com.talrizo.core.app.AppManager;
import com.talrizo.core.bean.EventLog;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.util.EventTracker;
import com.talrizo.core.util.JsonUtils;

import java.util.List;

/**
 * Sends the events that EventTracker kept to the server.
 */
public class StatsManager {

    private static final StatsManager instance = new StatsManager();

    public static StatsManager getInstance() {
        return instance;
    }

    public void sync() {
        // The events are taken out before the request is sent, so a failed request does not return
        // them to the tracker. When nothing is pending, no request is made.
        List<EventLog> events = EventTracker.takeEvents();
        if (!events.isEmpty()) {
            HttpClient.execute(new NoAuthRequest(AppManager.getInstance().getAppContext(), "/stats/events").put("events", JsonUtils.toJson(events)), null);
        }
    }
}
