/*
 * Holds the two links set by the launch data, under the instance's lock. The pending link is
 * handed out once and then cleared. The current link stays as it is, and linkReady, once true,
 * never goes back to false.
 */
package com.talrizo.core.business.link;

import com.talrizo.core.bean.WebLink;

/**
 * The web links of the app's launch data: the one to open at start (pending until shown) and the
 * current recommend link of the VIP page.
 */
public class LinkManager {

    private static final LinkManager instance = new LinkManager();
    private WebLink pendingLink;
    private WebLink currentLink;
    private boolean linkReady;

    public static LinkManager getInstance() {
        return instance;
    }

    public synchronized void setLinks(WebLink pending, WebLink current) {
        pendingLink = pending;
        currentLink = current;
        linkReady = true;
    }

    /** The link to show at start, given once. */
    public synchronized WebLink getPendingLink() {
        // The first call after setLinks returns the link; every later call returns null until
        // setLinks runs again.
        WebLink link = pendingLink;
        pendingLink = null;
        return link;
    }

    /** True once the launch data came. */
    public synchronized boolean isLinkReady() {
        return linkReady;
    }

    public synchronized WebLink getCurrentLink() {
        return currentLink;
    }
}
