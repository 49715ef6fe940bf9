/*
 * Buffers events in a static in-memory list; takeEvents hands them over and empties it.
 */
package com.talrizo.core.util;

import com.talrizo.core.bean.EventLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's events until the stats sync sends them.
 */
public class EventTracker {

    private static final List<EventLog> pending = new ArrayList<EventLog>();

    public static void logEvent(String eventId) {
        EventLog log = new EventLog();
        log.setEvent(eventId);
        // The event's time is the moment logEvent is called.
        log.setTime(new java.util.Date());
        logEvent(log);
    }

    public static synchronized void logEvent(EventLog log) {
        pending.add(log);
    }

    /** The events kept so far, which are then forgotten. */
    public static synchronized List<EventLog> takeEvents() {
        // Copy and clear happen under one lock, so each event is returned by exactly one
        // takeEvents call.
        List<EventLog> taken = new ArrayList<EventLog>(pending);
        pending.clear();
        return taken;
    }
}
