/*
 * Pairs a daily id with a count of plays, as a plain serializable bean.
 */
package com.talrizo.core.bean;

/**
 * How often the user trained one program daily.
 */
public class DailyPlayStat extends BaseBean {

    private int programDailyId;
    private int count;

    public int getProgramDailyId() {
        return programDailyId;
    }

    public void setProgramDailyId(int programDailyId) {
        this.programDailyId = programDailyId;
    }

    /**
     * Defaults to 0 when never set.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
