/*
 * Holds a single flag, showShare, which reads false until set.
 */
package com.talrizo.core.bean;

/**
 * How a web page is shown.
 */
public class WebOptions extends BaseBean {

    private boolean showShare;

    public boolean isShowShare() {
        return showShare;
    }

    public void setShowShare(boolean showShare) {
        this.showShare = showShare;
    }
}
