/*
 * Shows a QR code for a login session and waits until that session is logged in, then closes with
 * RESULT_OK. initContent builds the screen, asks UserService for the QR url tied to sessionId,
 * shows the code and starts pollLoginStatus. The poll's success callback syncs the user status and
 * finishes the activity. pollRequest is the one piece of shared state: onStop cancels it,
 * onRestart starts a new one if a poll was ever made, and both the poll and the cancel path lock
 * on the activity. Notification observers are added during setup and removed when a login is
 * detected, on the first notification, or on destroy.
 */
package com.raltefen.talrizo.tv.module.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.talrizo.core.app.AppManager;
import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.app.ViewHost;
import com.talrizo.core.network.RequestHandle;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.bean.response.LoginResult;
import com.talrizo.core.bean.response.QrCodeResult;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.business.user.UserService;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.ViewUtils;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;

import java.util.UUID;

public class WeChatLoginActivity extends BaseActivityTV implements NotificationCenter.Listener {
    /**
     * A random id made once per activity instance; the QR request and every poll use this same
     * value, so a restarted poll still watches the session the shown code belongs to.
     */
    private String sessionId;
    /**
     * Handle of the latest poll; it stays non-null after a cancel, which is how onRestart tells
     * that polling had begun.
     */
    private RequestHandle pollRequest;
    private long productId;

    public WeChatLoginActivity() {
        sessionId = UUID.randomUUID().toString();
        this.productId = 0L;
    }
    @Override
    protected void onInitData(BaseFragment fragment) {
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(AppResources.Layout.activity_wechat_login);
        // Reads the product id with -1 as the fallback when the key is absent, replacing the 0 set
        // in the constructor.
        productId = savedInstanceState.getLong("PRODUCT_ID", -1);
        // Registers for five notification names; onNotification treats them all alike and
        // unregisters on the first one received.
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_LOGIN");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_USER_STATE_UPDATE");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_TV_PROGRAM_STATS_UPDATE");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_TRAIN_PLAN_UPDATE");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_USER_VIDEO_STATE_UPDATE");
        String versionName = AppManager.getInstance().getVersionName();
        ((TextView)findViewById(AppResources.Id.tv_version)).setText("TV版本号 " + versionName);
        ((LazyLoadingImageView) findViewById(AppResources.Id.main_bg)).loadImage("ft-info/tv_raltefen_login_bg.jpg", "");

        // Fetch the QR code for this session, then poll until the session has logged in
        showLoading();
        // The callback hides the loading indicator whatever the outcome; a failed result shows a
        // network toast and polling never starts.
        UserService.getInstance().getQrCodeUrl(getContext(), sessionId, new HttpClient.ResponseCallback<QrCodeResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, final QrCodeResult resultBean) {
                hideLoading();
                if (ResultUtils.isSuccess(resultBean)) {
                    final String qrUrl = resultBean.getUrl();
                    // An empty url leaves the screen without a code and without polling, and shows
                    // no message.
                    if (!TextUtils.isEmpty(qrUrl)) {
                        // The image load is posted through BackgroundTask rather than run in the
                        // callback; the view is type-checked first, so a layout without a
                        // LazyLoadingImageView at that id is skipped.
                        BackgroundTask.post(new Runnable() {
                            @Override
                            public void run() {
                                View imageView = findViewById(AppResources.Id.qrImage);
                                if(imageView instanceof LazyLoadingImageView) {
                                    ((LazyLoadingImageView) imageView).loadImage(qrUrl, "");
                                }
                            }
                        });
                        // Polling starts only after a non-empty QR url arrives, so there is a code
                        // on screen for the watched session.
                        pollLoginStatus();
                    }
                } else {
                    ViewUtils.showToast(getContext(), "请检查网络连接");
                }
            }
        });

        TextView protocolView = (TextView) findViewById(AppResources.Id.register_protocol);
        protocolView.setAutoLinkMask(Linkify.ALL);
        // On focus the link grows to 1.3 times its size, pinned at its left edge and vertical
        // centre, and shrinks back to normal size when focus leaves.
        protocolView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setPivotX(0);
                v.setPivotY(v.getHeight() / 2);
                if (hasFocus) {
                    v.animate().scaleX(1.3f).scaleY(1.3f).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).start();
                }
            }
        });
    }

    private void pollLoginStatus() {
        // Locks on the activity, the same monitor cancelPolling takes, so a cancel and a new
        // request cannot interleave; any earlier poll is cancelled first, so at most one runs at a
        // time.
        synchronized (this) {
            if (pollRequest != null) {
                pollRequest.cancel();
            }
            pollRequest = UserService.getInstance().pollQrLogin(getContext(), sessionId, new HttpClient.ResponseCallback<LoginResult>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, LoginResult resultBean) {
                    // Only a successful result acts; a failed one leaves the activity waiting,
                    // with no retry started from here.
                    if (ResultUtils.isSuccess(resultBean)) {
                        // The status sync runs before setResult and finish, so it is already under
                        // way when the caller receives RESULT_OK.
                        RalteFenNavigator.syncUserStatus(getContext());
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Exceptions from cancel are swallowed so onStop always completes; pollRequest is kept, not
     * cleared.
     */
    private synchronized void cancelPolling() {
        try {
            if (pollRequest != null) {
                pollRequest.cancel();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a login finished on another screen, such as the login or register screens this
        // activity opens, while this one was in the background.
        if(UserManager.getInstance().isLoggedIn()){
            NotificationCenter.getInstance().removeObserver(this);
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Polling that onStop ended goes on once the QR code is shown again.
        if (pollRequest != null) {
            pollLoginStatus();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling while the screen is hidden so no poll keeps running in the background.
        cancelPolling();
    }

    @Override
    protected void onDestroy() {
        View rootView = findViewById(AppResources.Id.rootView);
        unbindDrawables(rootView);
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    /**
     * The login and register screens open on top of this one; when they log the user in, onResume
     * finishes this activity on return.
     */
    public void onLoginClicked(View view) {
        RalteFenNavigator.startLoginScreen(getHostActivity());
    }

    public void onRegistClicked(View view) {
        RalteFenNavigator.startMobileRegister(getHostActivity());
    }
    public void onProtocolClicked(View view) {
        RalteFenNavigator.startWebView((ViewHost)this, "http://company.example/agreement/str_dance.html");
    }

    @Override
    public void onNotification(String name, Object info) {
        // Every registered notification only unregisters the listener; the name and info are not
        // read.
        NotificationCenter.getInstance().removeObserver(this);
    }
}
