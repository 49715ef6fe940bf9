/*
 * An advert kept as plain fields with getters and setters, serializable through BaseBean. Nothing
 * here checks or fills the fields, so each object field may be null.
 */
package com.talrizo.core.bean;

/**
 * An advert at a position of the app: an image or video, its text, and the page it leads to.
 */
public class Advert extends BaseBean {

    /**
     * Defaults to 0 when never set.
     */
    private long id;
    private String position;
    private String title;
    private String content;
    private String imageUrl;
    private String videoUrl;
    private String url;
    private String landingUrl;
    /**
     * Boxed, so it can be null when no duration is given.
     */
    private Long duration;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    /**
     * May return null; unboxing it into a long without a check throws a NullPointerException.
     */
    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }
}
