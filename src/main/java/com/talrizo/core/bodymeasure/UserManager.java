/*
 * Holds the signed-in session as one LoginResult. init restores that session from the file cache
 * and gives its token to HttpClient. login and logout replace it, and refreshUser overwrites its
 * fields with the server's latest user data. Each change is written to the file at once and then
 * announced through NotificationCenter, always after the lock is released. The player and HD
 * choices live apart in SettingsStore, so they belong to the device and outlive a logout. init
 * must run first, since save writes nothing until init has set the context.
 */
package com.talrizo.core.bodymeasure;

import android.content.Context;

import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bean.TrainingStat;
import com.talrizo.core.bean.User;
import com.talrizo.core.bean.UserVip;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.bean.response.LoginResult;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.util.FileCache;

/**
 * The signed-in user and the session: kept in a file across starts, its token handed to the
 * HTTP client. Login, logout, VIP and user changes are posted as notifications.
 */
public class UserManager {

    public static final String NOTIFICATION_LOGIN = "NOTIFICATION_LOGIN";
    public static final String NOTIFICATION_LOGOUT_PRECHECK = "NOTIFICATION_LOGOUT_PRECHECK";
    public static final String NOTIFICATION_LOGOUT = "NOTIFICATION_LOGOUT";
    public static final String NOTIFICATION_USER_VIP_UPDATE = "NOTIFICATION_USER_VIP_UPDATE";
    public static final String NOTIFICATION_USER_STATE_UPDATE = "NOTIFICATION_USER_STATE_UPDATE";

    private static final String KEY = "KEY_FILE_USER_SESSION";
    private static final UserManager instance = new UserManager();

    private Context context;
    /**
     * Null when nobody is signed in; every read and write of it goes through the instance's lock.
     */
    private LoginResult session;

    public static UserManager getInstance() {
        return instance;
    }

    /** Restores the session kept from the last start. */
    public synchronized void init(Context context) {
        // Keeps the application context, so the singleton does not hold on to whichever screen
        // called init.
        this.context = context.getApplicationContext();
        session = FileCache.load(this.context, KEY, LoginResult.class);
        HttpClient.setToken(session != null ? session.getToken() : null);
    }

    private void save() {
        if (context != null) {
            // With no session, a fresh LoginResult is written, so after a logout the file no
            // longer holds the old session.
            FileCache.save(context, KEY, session != null ? session : new LoginResult());
        }
    }

    public synchronized User getCachedUser() {
        return session != null ? session.getUser() : null;
    }

    public synchronized boolean isLoggedIn() {
        // All three must be present: a session with a user but no token counts as logged out.
        return session != null && session.getUser() != null && session.getToken() != null;
    }

    public long getUserId() {
        User u = getCachedUser();
        // 0 stands for no signed-in user.
        return u != null ? u.getId() : 0;
    }

    public synchronized UserVip getUserVip() {
        return session != null ? session.getUserVip() : null;
    }

    /** True while the user's VIP membership is active. */
    public boolean isVip() {
        UserVip vip = getUserVip();
        // Active means signed in, flagged VIP and not yet past the failure time. For example, a
        // failure time one minute ahead gives true and one minute behind gives false. A null
        // failure time means the membership has no end.
        return isLoggedIn() && vip != null && vip.isVip()
                && (vip.getFailureTime() == null || vip.getFailureTime().getTime() > System.currentTimeMillis());
    }

    /** Whether lessons play with the platform player (else the ijk player); a setting of the device. */
    public boolean isDefaultPlayer() {
        return SettingsStore.getInstance().getBoolean("KEY_B_DEFAULT_PLAYER", true);
    }

    public void setDefaultPlayer(boolean defaultPlayer) {
        SettingsStore.getInstance().put("KEY_B_DEFAULT_PLAYER", defaultPlayer);
        SettingsStore.getInstance().apply();
    }

    /** Whether lessons play in high definition; a setting of the device. */
    public boolean isHdEnabled() {
        return SettingsStore.getInstance().getBoolean("KEY_B_HD_ENABLED", false);
    }

    public void setHdEnabled(boolean hd) {
        SettingsStore.getInstance().put("KEY_B_HD_ENABLED", hd);
        SettingsStore.getInstance().apply();
    }

    /** Whether playing a free program needs the login and membership checks; free programs are free to all. */
    public boolean requiresCheckForFree() {
        return false;
    }

    /** Programs not yet online are shown to test users only. */
    public boolean canSeePreOnline() {
        return false;
    }

    /** The member category of the user's products, when the server gave one. */
    public synchronized Long getMemberCategoryId() {
        return session != null ? session.getMemberCategoryId() : null;
    }

    public synchronized TrainingStat getTrainingStat() {
        return session != null ? session.getTrainingStat() : null;
    }

    public void updateTrainingStat(TrainingStat stat) {
        synchronized (this) {
            // Without a session there is nothing to attach the stat to, so nothing is saved and
            // nothing is posted.
            if (session == null) {
                return;
            }
            session.setTrainingStat(stat);
            save();
        }
        // Posted after the lock is released, so listeners that take this lock from another thread
        // are not kept waiting by this call.
        NotificationCenter.getInstance().post(NOTIFICATION_USER_STATE_UPDATE, null);
    }

    /** Starts the session that a login answered with, and posts the login. */
    public void login(LoginResult result) {
        synchronized (this) {
            // result must not be null, since its token is read at once; it replaces any earlier
            // session as a whole.
            session = result;
            HttpClient.setToken(result.getToken());
            save();
        }
        NotificationCenter.getInstance().post(NOTIFICATION_LOGIN, null);
    }

    /** Ends the session: listeners first drop the user's data, then hear of the logout. */
    public void logout() {
        synchronized (this) {
            // A second logout finds no session and posts nothing.
            if (session == null) {
                return;
            }
            session = null;
            HttpClient.setToken(null);
            save();
        }
        // The precheck is posted before the logout itself, so its listeners run before any
        // listener of the logout.
        NotificationCenter.getInstance().post(NOTIFICATION_LOGOUT_PRECHECK, null);
        NotificationCenter.getInstance().post(NOTIFICATION_LOGOUT, null);
    }

    /** Reloads the user from the server; VIP and user changes are posted. */
    public void refreshUser(Context context, final boolean postState, final HttpClient.ResponseCallback<LoginResult> callback) {
        // With no login, no request is made and the callback at once gets three nulls.
        if (!isLoggedIn()) {
            if (callback != null) {
                callback.onResponse(null, null, null);
            }
            return;
        }
        HttpClient.execute(new HttpRequest(context, "/user/info"), LoginResult.class, new HttpClient.ResponseCallback<LoginResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, LoginResult result) {
                // Checked again because the user may have logged out while the request ran; the
                // session is then null and is left alone.
                if (ResultUtils.isSuccess(result) && isLoggedIn()) {
                    // Taken before the fields are replaced. For example, a lapsed VIP whom the
                    // server has renewed goes from false to true, and only such a change posts the
                    // VIP notification.
                    boolean wasVip = isVip();
                    synchronized (UserManager.this) {
                        session.setUser(result.getUser());
                        session.setUserVip(result.getUserVip());
                        session.setTrainingStat(result.getTrainingStat());
                        session.setMemberCategoryId(result.getMemberCategoryId());
                        save();
                    }
                    if (wasVip != isVip()) {
                        NotificationCenter.getInstance().post(NOTIFICATION_USER_VIP_UPDATE, null);
                    }
                    // postState lets a caller refresh without posting a state update to every
                    // listener.
                    if (postState) {
                        NotificationCenter.getInstance().post(NOTIFICATION_USER_STATE_UPDATE, null);
                    }
                }
                // The callback runs on success and on failure alike, after the session and the
                // notifications are done.
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }
}
