/*
 * Plain bean pairing a page URL with the URL of its description page; both strings are kept as
 * given and stay null until set.
 */
package com.talrizo.core.bean;

/**
 * A web page that the server links the app to, with its description page.
 */
public class WebLink extends BaseBean {

    private String url;
    private String descUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescUrl() {
        return descUrl;
    }

    public void setDescUrl(String descUrl) {
        this.descUrl = descUrl;
    }
}
