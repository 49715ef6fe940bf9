/*
 * Maps program ids to the time each was marked new. Every method locks the object, and setMarks
 * copies the map it is given, so later outside changes to that map don't reach the cache.
 */
package com.talrizo.core.train;

import com.talrizo.core.bean.BaseBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The ids of the programs marked new, with the time they were marked.
 */
public class NewProgramCache extends BaseBean {

    private Map<Integer, Long> marks = new HashMap<Integer, Long>();

    public synchronized Map<Integer, Long> getMarks() {
        // Returns the live map, not a copy, so changes made through it skip the lock.
        return marks;
    }

    public synchronized void setMarks(Map<Integer, Long> marks) {
        this.marks = marks != null ? new HashMap<Integer, Long>(marks) : new HashMap<Integer, Long>();
    }

    /** Drops the marks made before minTime; true when any was dropped. */
    public synchronized boolean trim(long minTime) {
        boolean changed = false;
        for (Iterator<Long> it = marks.values().iterator(); it.hasNext(); ) {
            // Example: marks {1: 100, 2: 300} with minTime 200 drop id 1 and return true; a time
            // equal to minTime is kept.
            if (it.next() < minTime) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    public synchronized void update(Set<Integer> newIds) {
        // All ids in one call share one time; an id already marked gets the newer time.
        long now = System.currentTimeMillis();
        for (Integer id : newIds) {
            marks.put(id, now);
        }
    }

    public synchronized void clear() {
        marks.clear();
    }

    public synchronized boolean isNew(int programId) {
        return marks.containsKey(programId);
    }

    public synchronized boolean removeNew(int programId) {
        return marks.remove(programId) != null;
    }
}
