/*
 * One comment with its author, the program it belongs to, its text and its time, as plain
 * serializable fields.
 */
package com.talrizo.core.bean;

/**
 * A user's comment on a program.
 */
public class Comment extends BaseBean {

    private long id;
    private long userId;
    /**
     * An int like Program's id, while the comment and user ids are longs.
     */
    private int programId;
    private String content;
    /**
     * A plain long, 0 until set.
     */
    private long time;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
