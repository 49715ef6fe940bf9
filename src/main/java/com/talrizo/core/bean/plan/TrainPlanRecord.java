/*
 * Mirrors the server's copy of one plan, the records that RecoverPlansResponse delivers as a JSON
 * string. A record keeps the mode, round, unlock flag, state and reminder settings next to the
 * finished dailies: history is a list for the schedule, and freeHistory is a single item for free
 * mode. Unlike TrainPlan, no field here has a default, so history stays null until set.
 */
package com.talrizo.core.bean.plan;

import com.talrizo.core.bean.BaseBean;

import java.util.List;

/**
 * A plan as the server keeps it: state 1 or 2 when joined, the finished dailies of the schedule
 * (history) and of free mode (freeHistory).
 */
public class TrainPlanRecord extends BaseBean {

    /** A finished daily and when. */
    public static class PlanRecordItem extends BaseBean {
        /**
         * A dailyId and a long time together mark one finished daily; both are stored as given.
         */
        private int dailyId;
        private long time;

        public int getDailyId() {
            return dailyId;
        }

        public void setDailyId(int dailyId) {
            this.dailyId = dailyId;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    private int programId;
    private int round;
    private int mode;
    private boolean unlock;
    /**
     * A plain int. Per the class comment, 1 and 2 mean joined, but no constant or method here
     * names those values, so callers compare the numbers themselves.
     */
    private int state;
    private long remindTime;
    /**
     * Stored separately from remindTime, which keeps its value whatever this flag says.
     */
    private boolean remindDisabled;
    private long time;
    private long updateTime;
    /**
     * A single item, not a list, so each call to the setter replaces the entry held before.
     */
    private PlanRecordItem freeHistory;
    /**
     * There is no default, so readers must check for null before iterating.
     */
    private List<PlanRecordItem> history;

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isUnlock() {
        return unlock;
    }

    public void setUnlock(boolean unlock) {
        this.unlock = unlock;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(long remindTime) {
        this.remindTime = remindTime;
    }

    public boolean isRemindDisabled() {
        return remindDisabled;
    }

    public void setRemindDisabled(boolean remindDisabled) {
        this.remindDisabled = remindDisabled;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public PlanRecordItem getFreeHistory() {
        return freeHistory;
    }

    public void setFreeHistory(PlanRecordItem freeHistory) {
        this.freeHistory = freeHistory;
    }

    public List<PlanRecordItem> getHistory() {
        return history;
    }

    public void setHistory(List<PlanRecordItem> history) {
        this.history = history;
    }
}
