/*
 * One tracked event: the user, the time as a Date, the program and the event name.
 */
package com.talrizo.core.bean;

import java.util.Date;

/**
 * A user event to track, such as a program card opened.
 */
public class EventLog extends BaseBean {

    private long userId;
    /**
     * The Date object is stored and returned as given, so changing it afterwards changes this log
     * too.
     */
    private Date time;
    /**
     * A String here, while the other beans keep program ids as numbers.
     */
    private String programId;
    private String event;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
