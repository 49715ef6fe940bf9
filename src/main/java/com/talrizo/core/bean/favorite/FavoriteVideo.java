/*
 * Plain bean naming a favourite by video id plus a long time; nothing here sorts, removes
 * duplicates or stamps the time, so callers supply it.
 */
package com.talrizo.core.bean.favorite;

import com.talrizo.core.bean.BaseBean;

/**
 * A video the user marked as a favourite.
 */
public class FavoriteVideo extends BaseBean {

    private int videoId;
    private long time;

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
