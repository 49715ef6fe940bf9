/*
 * A coach's id, name and photo as plain fields; Program refers to a coach through its coachId.
 */
package com.talrizo.core.bean;

/**
 * A coach of programs.
 */
public class Coach extends BaseBean {

    /**
     * A long, matching the Long coachId that Program keeps.
     */
    private long id;
    private String name;
    private String photo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
