/*
 * Holds the user's training totals as a plain bean with one getter and setter per field.
 * LoginResult and TrainingResponse both carry it. Nothing here adds up, checks or resets the
 * values, so any totalling is done by whoever sets them.
 */
package com.talrizo.core.bean;

/**
 * The user's training totals: time in seconds, days and kcal.
 */
public class TrainingStat extends BaseBean {

    private long totalTime;
    private int totalDays;
    private int totalKcal;
    /**
     * count is an int stored as given, apart from totalDays; no method links the two.
     */
    private int count;

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public int getTotalKcal() {
        return totalKcal;
    }

    public void setTotalKcal(int totalKcal) {
        this.totalKcal = totalKcal;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
