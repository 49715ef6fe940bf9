/*
 * One daily of a program: its id, owning program, video, title and breakAfter, as plain fields.
 * Program.getDailyBean finds one by id, getNextDailyId steps through them in list order, and
 * getDailyVideoId reads its videoId.
 */
package com.talrizo.core.bean;

/**
 * One lesson of a program: its video and the rest days after it.
 */
public class ProgramDaily extends BaseBean {

    private int id;
    private int programId;
    /**
     * Read by Program.getDailyVideoId; 0 when never set.
     */
    private int videoId;
    private String title;
    private int breakAfter;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBreakAfter() {
        return breakAfter;
    }

    public void setBreakAfter(int breakAfter) {
        this.breakAfter = breakAfter;
    }
}
