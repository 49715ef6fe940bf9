/*
 * Keeps the catalogue in a linked map keyed by program id, so listings follow the order programs
 * were first put. Next to it sits a list that changes only through its setter or a copy from
 * another store. Every method locks the object, and setters copy their input, with null giving an
 * empty collection.
 */
package com.talrizo.core.train;

import com.talrizo.core.bean.BaseBean;
import com.talrizo.core.bean.Program;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The program catalogue by id, in the order fetched, and the list of the last full fetch (to find
 * programs that are new since then).
 */
public class ProgramStore extends BaseBean {

    /**
     * Linked map: putting an id that is already there replaces its Program but keeps its old place
     * in the order.
     */
    private Map<Integer, Program> programs = new LinkedHashMap<Integer, Program>();
    private List<Program> lastSetPrograms = new ArrayList<Program>();

    public synchronized Map<Integer, Program> getPrograms() {
        // Both getters return the live collections, not copies.
        return programs;
    }

    public synchronized void setPrograms(Map<Integer, Program> programs) {
        this.programs = programs != null ? new LinkedHashMap<Integer, Program>(programs) : new LinkedHashMap<Integer, Program>();
    }

    public synchronized List<Program> getLastSetPrograms() {
        return lastSetPrograms;
    }

    public synchronized void setLastSetPrograms(List<Program> lastSetPrograms) {
        this.lastSetPrograms = lastSetPrograms != null ? new ArrayList<Program>(lastSetPrograms) : new ArrayList<Program>();
    }

    /** Replaces the whole catalogue. */
    public synchronized void set(List<Program> list) {
        // Leaves lastSetPrograms as it was; only the catalogue is replaced.
        programs = new LinkedHashMap<Integer, Program>();
        put(list);
    }

    public synchronized void set(ProgramStore other) {
        setPrograms(other.programs);
        setLastSetPrograms(other.lastSetPrograms);
    }

    /** Adds or replaces the given programs. */
    public synchronized void put(List<Program> list) {
        if (list != null) {
            for (Program p : list) {
                programs.put(p.getId(), p);
            }
        }
    }

    public synchronized Program get(int programId) {
        return programs.get(programId);
    }

    /**
     * Ignored by Jackson, so this getter is not written out as a property when the store is saved
     * as JSON.
     */
    @JsonIgnore
    public synchronized List<Program> getAllPrograms() {
        return new ArrayList<Program>(programs.values());
    }

    /** The programs whose status is one of the given ones, in store order. */
    public synchronized List<Program> getAllPrograms(int... statuses) {
        List<Program> result = new ArrayList<Program>();
        for (Program p : programs.values()) {
            for (int s : statuses) {
                if (p.getStatus() == s) {
                    result.add(p);
                    // The break keeps a program from being added twice when a status is passed
                    // twice, and with no statuses the list is empty; with statuses 1 and 3,
                    // programs of status 2 are skipped.
                    break;
                }
            }
        }
        return result;
    }

    public synchronized int size() {
        return programs.size();
    }
}
