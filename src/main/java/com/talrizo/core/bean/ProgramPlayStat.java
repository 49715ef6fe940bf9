/*
 * A program's play count as a long and its comment count as an int, keyed by the program id.
 */
package com.talrizo.core.bean;

/**
 * A program's play and comment counts.
 */
public class ProgramPlayStat extends BaseBean {

    private int programId;
    /**
     * A plain long that defaults to 0, while Program keeps its play count as a nullable Long.
     */
    private long playCount;
    private int commentCount;

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public long getPlayCount() {
        return playCount;
    }

    public void setPlayCount(long playCount) {
        this.playCount = playCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
