/*
 * Describes one lesson video as a plain bean: id, title, photo, time, kcal and two URLs, one plain
 * and one HD, all stored as given without validation.
 */
package com.talrizo.core.bean;

/**
 * A lesson video: its title, image, duration in seconds, kcal and URLs.
 */
public class VideoInfo extends BaseBean {

    private int id;
    private String title;
    private String photo;
    /**
     * Whole seconds in an int, per the class comment, so a 90-second clip holds 90.
     */
    private int time;
    private int kcal;
    /**
     * url and hdUrl are set independently; nothing here chooses between them or falls back when
     * one is null.
     */
    private String url;
    private String hdUrl;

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

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getKcal() {
        return kcal;
    }

    public void setKcal(int kcal) {
        this.kcal = kcal;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHdUrl() {
        return hdUrl;
    }

    public void setHdUrl(String hdUrl) {
        this.hdUrl = hdUrl;
    }
}
