/*
 * Has the same fields as Banner but is a separate type, so the two cannot be used in place of each
 * other. It keeps a recommended item's id, title, link, video and photo with no logic.
 */
package com.talrizo.core.bean;

/**
 * A recommended app or bonus of the recommend tab and the exit screen.
 */
public class BonusItem extends BaseBean {

    private int id;
    private String title;
    private String url;
    private String video;
    private String photo;

    /**
     * Defaults to 0 when never set.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
