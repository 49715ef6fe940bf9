/*
 * Gathers what the app needs at start into one server answer: a banner list, two lists of
 * BonusItem and two WebLinks. All five fields are independent and stay null until set, so each
 * must be checked before use.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.Banner;
import com.talrizo.core.bean.BonusItem;
import com.talrizo.core.bean.WebLink;
import java.util.List;

/**
 * What the app shows from its start: banners, bonus items and links.
 */
public class LaunchData extends ResultUtils {

    private List<Banner> banners;
    /**
     * recommendItems and exitItems share the BonusItem type, so only the field an item sits in
     * tells where it belongs.
     */
    private List<BonusItem> recommendItems;
    private List<BonusItem> exitItems;
    /**
     * pendingLink and recommendLink are both WebLink, each a page URL plus the URL of its
     * description page, and either may be null.
     */
    private WebLink pendingLink;
    private WebLink recommendLink;

    public List<Banner> getBanners() {
        return banners;
    }

    public void setBanners(List<Banner> banners) {
        this.banners = banners;
    }

    public List<BonusItem> getRecommendItems() {
        return recommendItems;
    }

    public void setRecommendItems(List<BonusItem> recommendItems) {
        this.recommendItems = recommendItems;
    }

    public List<BonusItem> getExitItems() {
        return exitItems;
    }

    public void setExitItems(List<BonusItem> exitItems) {
        this.exitItems = exitItems;
    }

    public WebLink getPendingLink() {
        return pendingLink;
    }

    public void setPendingLink(WebLink pendingLink) {
        this.pendingLink = pendingLink;
    }

    public WebLink getRecommendLink() {
        return recommendLink;
    }

    public void setRecommendLink(WebLink recommendLink) {
        this.recommendLink = recommendLink;
    }
}
