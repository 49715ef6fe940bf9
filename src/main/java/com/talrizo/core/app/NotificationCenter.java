/*
 * Keeps one process-wide map from key to listeners and delivers posts to them. addObserver and
 * removeObserver change the map under the instance lock. post copies the listeners of a key under
 * the same lock and hands delivery to BackgroundTask.post, so listeners run outside the lock and
 * may add or remove observers while being notified.
 */
package com.talrizo.core.app;

import com.talrizo.core.thread.BackgroundTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide notifications: listeners observe a key, and a post reaches each listener of that key on
 * the main thread.
 */
public class NotificationCenter {

    public interface Listener {
        void onNotification(String key, Object value);
    }

    private static final NotificationCenter instance = new NotificationCenter();

    private final Map<String, List<Listener>> listeners = new HashMap<String, List<Listener>>();

    public static NotificationCenter getInstance() {
        return instance;
    }

    public synchronized void addObserver(Listener listener, String key) {
        List<Listener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<Listener>();
            listeners.put(key, list);
        }
        // A listener is kept once per key; adding it again does nothing.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** Removes the listener from every key. */
    public synchronized void removeObserver(Listener listener) {
        // Emptied lists stay in the map; post treats them like a missing key.
        for (List<Listener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void post(final String key, final Object value) {
        final List<Listener> targets;
        synchronized (this) {
            List<Listener> list = listeners.get(key);
            if (list == null || list.isEmpty()) {
                return;
            }
            // The copy fixes the targets at posting time, so listeners added or removed afterwards
            // do not change this delivery.
            targets = new ArrayList<Listener>(list);
        }
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : targets) {
                    l.onNotification(key, value);
                }
            }
        });
    }
}
