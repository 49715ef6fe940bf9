/*
 * A plain bean for a user with a long id, a username and an avatar string, each read and written
 * through its own accessor with no checks; LoginResult carries it after sign-in.
 */
package com.talrizo.core.bean;

/**
 * A user of the app.
 */
public class User extends BaseBean {

    private long id;
    private String username;
    private String avatar;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
