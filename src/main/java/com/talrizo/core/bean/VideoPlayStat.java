/*
 * Plain bean for one user's play record of one video, keyed by videoId and userId, with a count,
 * the time of the last update and the video's title and photo.
 */
package com.talrizo.core.bean;

/**
 * How often and when the user played a video.
 */
public class VideoPlayStat extends BaseBean {

    private int videoId;
    private long userId;
    private int count;
    /**
     * updateTime is a long and count an int, both stored as given; nothing here increments count
     * or stamps the time, so callers keep them in step.
     */
    private long updateTime;
    private String title;
    private String photo;

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
