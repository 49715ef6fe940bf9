/*
 * Wraps the sign-in calls: QR code creation and polling, password login, verification codes and
 * mobile binding. The QR and login calls go as SessionFreeRequest, while the code and binding
 * calls use a plain HttpRequest. On a successful login result UserManager.login runs before the
 * caller's callback, so the caller already sees the session. pollQrLogin posts one runnable on
 * BackgroundTask and posts it again until the status answer succeeds or ends with another status.
 */
package com.talrizo.core.business.user;

import android.content.Context;

import com.talrizo.core.bean.response.LoginResult;
import com.talrizo.core.bean.response.QrCodeResult;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.net.SessionFreeRequest;
import com.talrizo.core.network.RequestHandle;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.thread.BackgroundTask;

/**
 * Signing in: the QR code of a scene that a phone confirms, polling until it does, the password
 * login, and binding a phone number with a verification code. A login starts the user's session
 * in UserManager before the callback hears of it.
 */
public class UserService {

    /**
     * Wait counted from one status answer to the next request, so the polls of one scene never
     * overlap.
     */
    static final long POLL_INTERVAL_MS = 2000;

    private static final UserService instance = new UserService();

    public static UserService getInstance() {
        return instance;
    }

    /** Asks for the QR code of a scene; the result's url is its image. */
    public void getQrCodeUrl(Context context, String sceneId, HttpClient.ResponseCallback<? super QrCodeResult> callback) {
        // wrap only changes the callback's declared type so that execute accepts it; it adds no
        // behaviour.
        HttpClient.execute(new SessionFreeRequest(context, "/user/qr/create").put("sceneId", sceneId), QrCodeResult.class, wrap(callback));
    }

    @SuppressWarnings("unchecked")
    private static <T> HttpClient.ResponseCallback<T> wrap(HttpClient.ResponseCallback<? super T> callback) {
        // This unchecked cast holds at runtime because generic types are erased, and a callback of
        // a supertype of T only ever receives a T result.
        return (HttpClient.ResponseCallback<T>) callback;
    }

    /**
     * Asks the server every two seconds whether the scene was confirmed, until it was (the user
     * is then signed in and the callback told), the server refuses the scene, or the handle is
     * cancelled.
     */
    public RequestHandle pollQrLogin(final Context context, final String sceneId, final HttpClient.ResponseCallback<LoginResult> callback) {
        final RequestHandle handle = new RequestHandle();
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                // Checked here and again in the answer, so a cancel made during a request ends the
                // chain without calling back.
                if (handle.isCancelled()) {
                    return;
                }
                final Runnable again = this;
                HttpClient.execute(new SessionFreeRequest(context, "/user/qr/status").put("sceneId", sceneId), LoginResult.class, new HttpClient.ResponseCallback<LoginResult>() {
                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response, LoginResult result) {
                        if (handle.isCancelled()) {
                            return;
                        }
                        if (ResultUtils.isSuccess(result)) {
                            UserManager.getInstance().login(result);
                            callback.onResponse(request, response, result);
                        } else if (result == null || "2".equals(result.getStatus())) {
                            BackgroundTask.postDelayed(again, POLL_INTERVAL_MS);
                        } else {
                            callback.onResponse(request, response, result);
                        }
                    }
                });
            }
        });
        return handle;
    }

    /**
     * The callback is called without a null check, so it must be given; it hears of failures as
     * well as successes.
     */
    public void login(Context context, String mobile, String password, final HttpClient.ResponseCallback<LoginResult> callback) {
        HttpRequest request = new SessionFreeRequest(context, "/user/login").put("mobile", mobile).put("password", password);
        HttpClient.execute(request, LoginResult.class, new HttpClient.ResponseCallback<LoginResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, LoginResult result) {
                if (ResultUtils.isSuccess(result)) {
                    // The session is started before the callback runs, so the caller can use the
                    // user at once.
                    UserManager.getInstance().login(result);
                }
                callback.onResponse(request, response, result);
            }
        });
    }

    /** Has the server send a verification code to the phone number (for a new account when register is set). */
    public void requestVerifyCode(Context context, String mobile, boolean register, HttpClient.ResponseCallback<ResultUtils> callback) {
        // The register flag is sent as given; whether a code is sent is the server's choice.
        HttpClient.execute(new HttpRequest(context, "/user/verifyCode").put("mobile", mobile).put("register", register), ResultUtils.class, callback);
    }

    /** Binds the phone number to the signed-in user when the code is the one sent. */
    public void bindMobile(Context context, String mobile, String verifyCode, String password, String nickname, HttpClient.ResponseCallback<ResultUtils> callback) {
        // A plain HttpRequest, so the binding applies to the session that is signed in.
        HttpRequest request = new HttpRequest(context, "/user/bindMobile").put("mobile", mobile).put("verifyCode", verifyCode)
                .put("password", password).put("nickname", nickname);
        HttpClient.execute(request, ResultUtils.class, callback);
    }
}
