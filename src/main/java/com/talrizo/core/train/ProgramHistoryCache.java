/*
 * Holds the user's programs keyed by program id, each carrying a last daily id. All access locks
 * the object, and the setters copy or rebuild the map rather than keep the one passed in.
 */
package com.talrizo.core.train;

import com.talrizo.core.bean.BaseBean;
import com.talrizo.core.bean.UserProgram;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's programs by id, each with the last daily trained.
 */
public class ProgramHistoryCache extends BaseBean {

    private Map<Integer, UserProgram> userPrograms = new HashMap<Integer, UserProgram>();

    public synchronized Map<Integer, UserProgram> getUserPrograms() {
        return userPrograms;
    }

    public synchronized void setUserPrograms(Map<Integer, UserProgram> userPrograms) {
        this.userPrograms = userPrograms != null ? new HashMap<Integer, UserProgram>(userPrograms) : new HashMap<Integer, UserProgram>();
    }

    public synchronized void set(ProgramHistoryCache other) {
        // Copies other's map under this object's lock only; no lock is taken on other.
        setUserPrograms(other.userPrograms);
    }

    public synchronized void set(List<UserProgram> list) {
        userPrograms = new HashMap<Integer, UserProgram>();
        if (list != null) {
            for (UserProgram up : list) {
                // A later entry with the same program id replaces an earlier one.
                userPrograms.put(up.getProgramId(), up);
            }
        }
    }

    public synchronized UserProgram get(int programId) {
        return userPrograms.get(programId);
    }

    public synchronized void update(int programId, int lastDailyId) {
        UserProgram up = userPrograms.get(programId);
        // An unknown program gets a new UserProgram holding only its id, so update never fails on
        // a missing entry.
        if (up == null) {
            up = new UserProgram();
            up.setProgramId(programId);
            userPrograms.put(programId, up);
        }
        up.setLastDailyId(lastDailyId);
    }

    public synchronized int size() {
        return userPrograms.size();
    }
}
