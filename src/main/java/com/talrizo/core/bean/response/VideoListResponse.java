/*
 * Carries a server answer with two separate lists, the lesson videos and the content networks they
 * can be played from, on top of the result fields that ResultUtils gives. Neither list is filled
 * by this class, so either is null until its setter runs.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.CdnInfo;
import com.talrizo.core.bean.VideoInfo;
import java.util.List;

/**
 * A list of lesson videos and the content networks they can be played from.
 */
public class VideoListResponse extends ResultUtils {

    private List<VideoInfo> videos;
    private List<CdnInfo> cdns;

    public List<VideoInfo> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoInfo> videos) {
        this.videos = videos;
    }

    public List<CdnInfo> getCdns() {
        return cdns;
    }

    public void setCdns(List<CdnInfo> cdns) {
        this.cdns = cdns;
    }
}
