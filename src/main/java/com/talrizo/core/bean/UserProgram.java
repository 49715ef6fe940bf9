/*
 * Pairs a program id with the id of the last daily trained in it. Both are plain ints kept as
 * given, and no method here checks them or links them to other beans.
 */
package com.talrizo.core.bean;

/**
 * A program the user trains in, with the last daily trained.
 */
public class UserProgram extends BaseBean {

    private int programId;
    private int lastDailyId;

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int getLastDailyId() {
        return lastDailyId;
    }

    public void setLastDailyId(int lastDailyId) {
        this.lastDailyId = lastDailyId;
    }
}
