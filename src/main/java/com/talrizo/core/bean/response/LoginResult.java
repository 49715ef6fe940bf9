/*
 * Bundles what sign-in returns: the User, a token string, a UserVip, a TrainingStat and a member
 * category id. The token is a plain string kept as given, and nothing here stores it anywhere
 * else.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.TrainingStat;
import com.talrizo.core.bean.User;
import com.talrizo.core.bean.UserVip;

/**
 * The signed-in user with the session's token, VIP state, member category and training totals.
 */
public class LoginResult extends ResultUtils {

    private User user;
    private String token;
    private UserVip userVip;
    private TrainingStat trainingStat;
    /**
     * A boxed Long so that null can stand for no category; unboxing it into a long while it is
     * null throws NullPointerException.
     */
    private Long memberCategoryId;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserVip getUserVip() {
        return userVip;
    }

    public void setUserVip(UserVip userVip) {
        this.userVip = userVip;
    }

    public TrainingStat getTrainingStat() {
        return trainingStat;
    }

    public void setTrainingStat(TrainingStat trainingStat) {
        this.trainingStat = trainingStat;
    }

    public Long getMemberCategoryId() {
        return memberCategoryId;
    }

    public void setMemberCategoryId(Long memberCategoryId) {
        this.memberCategoryId = memberCategoryId;
    }
}
