/*
 * One training result to send: the optional plan and plan item, the time spent, calories, type,
 * program and daily, and when it happened. All are plain fields with no checks.
 */
package com.talrizo.core.bean;

/**
 * One finished training, as uploaded to the server.
 */
public class TrainRecord extends BaseBean {

    /**
     * Boxed like planItemId, so both can be null, while the other ids default to 0.
     */
    private Integer planId;
    private Integer planItemId;
    /**
     * An int; nothing here limits its range.
     */
    private int costTime;
    private int kcal;
    private int trainType;
    private int programId;
    private int programDailyId;
    /**
     * A plain long, 0 until set.
     */
    private long time;

    public Integer getPlanId() {
        return planId;
    }

    public void setPlanId(Integer planId) {
        this.planId = planId;
    }

    public Integer getPlanItemId() {
        return planItemId;
    }

    public void setPlanItemId(Integer planItemId) {
        this.planItemId = planItemId;
    }

    public int getCostTime() {
        return costTime;
    }

    public void setCostTime(int costTime) {
        this.costTime = costTime;
    }

    public int getKcal() {
        return kcal;
    }

    public void setKcal(int kcal) {
        this.kcal = kcal;
    }

    public int getTrainType() {
        return trainType;
    }

    public void setTrainType(int trainType) {
        this.trainType = trainType;
    }

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int getProgramDailyId() {
        return programDailyId;
    }

    public void setProgramDailyId(int programDailyId) {
        this.programDailyId = programDailyId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
