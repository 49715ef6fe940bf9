package com.talrizo.core.bean.response;

import com.talrizo.core.bean.VideoInfo;
import java.util.List;

/**
 * A list of lesson videos.
 */
public class VideoListResponse extends ResultUtils {

    private List<VideoInfo> videos;

    public List<VideoInfo> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoInfo> videos) {
        this.videos = videos;
    }
}
