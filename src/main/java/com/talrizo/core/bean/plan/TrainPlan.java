/*
 * Keeps a user's plan for one program and the two lists it can work from: planItems for a schedule
 * and freeItems for free training. The mode field decides which list is live, and getItemsByMode
 * is the one place that makes that choice, so callers that walk items through it follow the mode
 * without testing it themselves. Both list fields start as empty ArrayLists, and the setters turn
 * null into a fresh empty list, so the getters never return null. FreeItem extends PlanItem, so
 * free entries carry the same daily id, rest flag and times as scheduled ones, plus a count.
 */
package com.talrizo.core.bean.plan;

import com.talrizo.core.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's plan for a joined program. In MODE_SCHEDULE it is a schedule of plan items, one
 * daily a day; in MODE_FREE the user trains any daily and each free item counts how often.
 */
public class TrainPlan extends BaseBean {

    /**
     * These are the values for mode. getItemsByMode checks only for MODE_FREE, so any other value,
     * including the default 0, selects planItems.
     */
    public static final int MODE_SCHEDULE = 1;
    public static final int MODE_FREE = 2;

    /** A scheduled daily, or a rest day, with the time it was finished (null while not). */
    public static class PlanItem extends BaseBean {
        private int dailyId;
        private boolean rest;
        /**
         * A boxed Long so that null can mean not finished; unboxing it into a long while it is
         * null throws NullPointerException.
         */
        private Long finishTime;
        private long scheduleTime;

        public int getDailyId() {
            return dailyId;
        }

        public void setDailyId(int dailyId) {
            this.dailyId = dailyId;
        }

        public boolean isRest() {
            return rest;
        }

        public void setRest(boolean rest) {
            this.rest = rest;
        }

        public Long getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(Long finishTime) {
            this.finishTime = finishTime;
        }

        public long getScheduleTime() {
            return scheduleTime;
        }

        public void setScheduleTime(long scheduleTime) {
            this.scheduleTime = scheduleTime;
        }
    }

    /** A daily trained in free mode and how often. */
    public static class FreeItem extends PlanItem {
        /**
         * Starts at 0, and nothing here increments it.
         */
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    private int programId;
    private List<PlanItem> planItems = new ArrayList<PlanItem>();
    private List<FreeItem> freeItems = new ArrayList<FreeItem>();
    private long beginTime;
    private long updateTime;
    private int mode;
    private int round;
    private int freeDailyId;
    /**
     * remind and remindTime are set separately; remindTime keeps its value when remind is false.
     */
    private boolean remind;
    private long remindTime;
    private boolean join;
    private boolean unlocked;

    /** The items that the plan's mode uses: the free items in free mode, else the plan items. */
    public static List<? extends PlanItem> getItemsByMode(TrainPlan plan) {
        // Returns the live list itself, not a copy, so adding to or removing from the result
        // changes the plan. For example, mode 2 gives freeItems, while mode 1 or 0 gives
        // planItems.
        return plan.mode == MODE_FREE ? plan.freeItems : plan.planItems;
    }

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public List<PlanItem> getPlanItems() {
        return planItems;
    }

    public void setPlanItems(List<PlanItem> planItems) {
        // A non-null list is stored as passed, so later changes the caller makes to it show
        // through in the plan.
        this.planItems = planItems != null ? planItems : new ArrayList<PlanItem>();
    }

    public List<FreeItem> getFreeItems() {
        return freeItems;
    }

    public void setFreeItems(List<FreeItem> freeItems) {
        this.freeItems = freeItems != null ? freeItems : new ArrayList<FreeItem>();
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getFreeDailyId() {
        return freeDailyId;
    }

    public void setFreeDailyId(int freeDailyId) {
        this.freeDailyId = freeDailyId;
    }

    public boolean isRemind() {
        return remind;
    }

    public void setRemind(boolean remind) {
        this.remind = remind;
    }

    public long getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(long remindTime) {
        this.remindTime = remindTime;
    }

    public boolean isJoin() {
        return join;
    }

    public void setJoin(boolean join) {
        this.join = join;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
