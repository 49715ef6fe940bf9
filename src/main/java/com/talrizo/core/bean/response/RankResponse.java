/*
 * Wraps the rank as a list of RankEntry items under followTrains; the list is kept in the order
 * set and stays null until then.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.RankEntry;
import java.util.List;

/**
 * A training rank of the followed users, highest first.
 */
public class RankResponse extends ResultUtils {

    private List<RankEntry> followTrains;

    public List<RankEntry> getFollowTrains() {
        return followTrains;
    }

    public void setFollowTrains(List<RankEntry> followTrains) {
        this.followTrains = followTrains;
    }
}
