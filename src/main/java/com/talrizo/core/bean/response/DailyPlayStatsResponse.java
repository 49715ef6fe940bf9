/*
 * Wraps a list of DailyPlayStat entries in a server answer; stats stays null until set, so check
 * isSuccess before reading it.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.DailyPlayStat;
import java.util.List;

/**
 * The user's daily play counts.
 */
public class DailyPlayStatsResponse extends ResultUtils {

    private List<DailyPlayStat> stats;

    public List<DailyPlayStat> getStats() {
        return stats;
    }

    public void setStats(List<DailyPlayStat> stats) {
        this.stats = stats;
    }
}
