/*
 * Maps a "planId:planItemId" key to a training id. The map is loaded from a file on first access
 * that has a context and is written back only by save. Every method locks the instance.
 */
package com.talrizo.core.manager.syllabus;

import android.content.Context;

import com.talrizo.core.util.FileCache;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's training id of each plan item that the user trained, kept across starts.
 */
public class SyllabusManager {

    private static final String KEY = "KEY_FILE_SYLLABUS_TRAINING_IDS";
    private static final SyllabusManager instance = new SyllabusManager();

    private Map<String, Long> trainingIds;

    public static SyllabusManager getInstance() {
        return instance;
    }

    private static String key(Integer planId, Integer planItemId) {
        // Example: plan 3 and item 7 give "3:7"; a null id becomes the text "null".
        return planId + ":" + planItemId;
    }

    private synchronized Map<String, Long> ids(Context context) {
        if (trainingIds == null) {
            // Without a context nothing is read and an empty map is used; once the map exists it
            // is not read from the file again.
            trainingIds = context != null ? FileCache.loadMap(context, KEY, String.class, Long.class) : null;
            if (trainingIds == null) {
                trainingIds = new HashMap<String, Long>();
            }
        }
        return trainingIds;
    }

    /** Sets the training id of a plan item; a null id removes it. */
    public synchronized void setTrainingId(Integer planId, Integer planItemId, Long userTrainingId) {
        // Changes stay in memory until save writes the map.
        if (userTrainingId == null) {
            ids(null).remove(key(planId, planItemId));
        } else {
            ids(null).put(key(planId, planItemId), userTrainingId);
        }
    }

    public synchronized Long getTrainingId(Context context, Integer planId, Integer planItemId) {
        return ids(context).get(key(planId, planItemId));
    }

    public synchronized void save(Context context) {
        FileCache.save(context, KEY, ids(context));
    }
}
