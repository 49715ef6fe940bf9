/*
 * One rank row: the user's id, name and avatar and the total time trained, as plain serializable
 * fields with no sorting or checks here.
 */
package com.talrizo.core.bean;

/**
 * A user's training time in a week or month rank.
 */
public class RankEntry extends BaseBean {

    private long userId;
    private String username;
    private String avatar;
    /**
     * Defaults to 0 when never set.
     */
    private long totalTime;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}
