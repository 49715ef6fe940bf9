/*
 * Wraps a list of ProgramPlayStat entries in a server answer; stats stays null until set.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.ProgramPlayStat;
import java.util.List;

/**
 * Program counts.
 */
public class ProgramStatsResponse extends ResultUtils {

    private List<ProgramPlayStat> stats;

    public List<ProgramPlayStat> getStats() {
        return stats;
    }

    public void setStats(List<ProgramPlayStat> stats) {
        this.stats = stats;
    }
}
