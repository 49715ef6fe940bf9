/*
 * Holds the user's play counts per video from a server answer, on top of the result fields that
 * ResultUtils gives; the list is null until set.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.VideoPlayStat;
import java.util.List;

/**
 * The user's video play counts.
 */
public class VideoPlayStatsResponse extends ResultUtils {

    private List<VideoPlayStat> stats;

    public List<VideoPlayStat> getStats() {
        return stats;
    }

    public void setStats(List<VideoPlayStat> stats) {
        this.stats = stats;
    }
}
