/*
 * Chooses a startup advert by payment channel, runs app initialization on a background task, and
 * moves to the main activity once a finish signal arrives. Dangbei channels get the Dangbei splash
 * ad, the Huan channel gets the Huan welcome view, and every other channel gets SplashAdvFragment.
 * If either SDK path fails, it falls back to that fragment. The fragment can in turn hand over to
 * SplashLogoFragment, which reports back through onLogoFinished. SDK ad outcomes, fragment
 * callbacks, login notifications and the back key all end in finishSplash, whose flag lets only
 * the first call start the main activity.
 */
package com.raltefen.talrizo.tv.module.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dangbei.euthenia.manager.DangbeiAdManager;
import com.dangbei.euthenia.manager.OnAdDisplayListener;
import com.dangbei.euthenia.ui.IAdContainer;
import com.talrizo.core.app.AppManager;
import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bodymeasure.AppConfig;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.launch.AppLaunchManager;
import com.talrizo.core.business.stats.LaunchStats;
import com.talrizo.core.bean.AppVersion;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.concurrent.TaskRunner;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.StatsReporter;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.app.UpgradeManager;
import com.raltefen.talrizo.tv.module.billing.pay.PaymemberUtils;

import tv.huan.ad.sdk.HuanAD;
import tv.huan.ad.view.AdWelcomeView;
import tv.huan.ad.view.AppStartADListener;

public class SplashActivity extends BaseActivityTV implements NotificationCenter.Listener, SplashAdvFragment.AdvFinishListener, SplashLogoFragment.LogoFinishListener {

    /**
     * Set once by finishSplash so that only the first of the several finish paths starts the main
     * activity and calls finish().
     */
    private boolean finished = false;

    /**
     * Starts false, so the back key is swallowed during the splash unless this is set.
     */
    private boolean backAllowed = false;


    @Override
    protected void onInitData(BaseFragment fragment) {
    }

    @Override
    protected void initContent(Bundle bundle) {
        setContentView(AppResources.Layout.root);

        // Observers are added only for a logged-out user; a later login or user-state notification
        // then ends the splash early through onNotification.
        if (!UserManager.getInstance().isLoggedIn()) {
            // 侦听自动登录
            NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_LOGIN");
            NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_USER_STATE_UPDATE");
        }

        // 启动广告
        if (PaymentChannelManager.getInstance().isDangbei2Channel() || PaymentChannelManager.getInstance().isDangbeiChannel()) {
            showSplashAd();
        } else if (PaymentChannelManager.getInstance().isTvHuanChannel()) {
            showWelcomeAd();
        } else {
            showAdvFragment();
        }

        UserManager.getInstance().refreshUser(getContext(), false, null);

        // 初始化
        RalteFenNavigator.initCoreModules(getApplicationContext());

        // Runs launch reporting, config loading, module setup and the upgrade check off the UI
        // path; the thread is padded so the task lasts at least 5000 ms in total.
        TaskRunner.runAsync(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();

                LaunchStats.getInstance().reportLaunch(getContext(), null);
                AppConfig.getInstance().loadConfig(SplashActivity.this.getContext(), null);
                RalteFenNavigator.initAllModules(getApplicationContext());
                boolean jsdxChannel = PaymentChannelManager.getInstance().isJsdxChannel();
                AppLaunchManager.getInstance().init(getContext(), jsdxChannel, null);

                // Counts as active if the user is VIP or has an active membership, and this is
                // reported with the launch stats.
                boolean active = UserManager.getInstance().isVip() || PaymemberUtils.isMemberActive();

                LaunchStats.getInstance().reportLaunchWithVip(getContext(), active, 999, null);
                // Only schedules the check; it runs 7000 ms later, independent of the padding
                // sleep below.
                checkUpgrade(7000);

                long endTime = System.currentTimeMillis();
                // For example, if the work took 1200 ms it sleeps 3800 ms; if it took 6000 ms the
                // value is -1000 and no sleep happens.
                long sleepMillis = 5000 - (endTime - startTime);
                if (sleepMillis > 0) {
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (Exception ex) {
                    }
                }
            }
        });

        StatsReporter.recordAppVersionChange();
    }

    /**
     * onFailed falls back to the in-app advert fragment. Every other outcome except onDisplaying
     * (finished, closed, terminated, skipped, triggered) ends the splash.
     */
    private void showSplashAd() {
        IAdContainer adContainer = DangbeiAdManager.getInstance().createSplashAdContainer(this);

        adContainer.setOnAdDisplayListener(new OnAdDisplayListener() {
            @Override
            public void onDisplaying() {

            }

            @Override
            public void onFailed(Throwable throwable) {
                showAdvFragment();
            }

            @Override
            public void onFinished() {
                finishSplash();
            }

            @Override
            public void onClosed() {
                finishSplash();
            }

            @Override
            public void onTerminated() {
                finishSplash();

            }

            @Override
            public void onSkipped() {
                finishSplash();
            }

            @Override
            public void onTriggered() {
                finishSplash();
            }
        });

        adContainer.open();
    }

    private void showWelcomeAd() {
        // Any exception while building the Huan view skips ads entirely and goes straight to the
        // main activity.
        try {
            showWelcomeAdView();

        } catch (Exception e) {
            finishSplash();
        }
    }

    private void showAdvFragment() {
        // commitAllowingStateLoss lets the replace go ahead even after state was saved, since SDK
        // callbacks can arrive at any time.
        getSupportFragmentManager().beginTransaction().replace(AppResources.Id.appContent, new SplashAdvFragment()).commitAllowingStateLoss();
    }

    /**
     * synchronized together with the flag makes concurrent callers race safely: one navigates and
     * the rest return without effect.
     */
    protected synchronized void finishSplash() {
        if (!this.finished) {
            this.finished = true;
            RalteFenNavigator.startMainActivity(getHostActivity());
            finish();
        }
    }

    void checkUpgrade(long delayMillis) {
        // Runs after the delay only when a cached user exists; any exception in the lookup or
        // dialog is swallowed so the upgrade check cannot break startup.
        BackgroundTask.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UserManager.getInstance().getCachedUser() != null) {
                        AppVersion appVersion = AppConfig.getInstance().getVersionInfo(getContext());
                        if (appVersion != null) {
                            String versionName = AppManager.getInstance().getVersionName();
                            if (AppVersion.needUpgrade(appVersion, versionName)) {
                                // force is only computed once needUpgrade says an upgrade applies,
                                // and it is passed to the dialog with the download URL and release
                                // notes.
                                boolean force = AppVersion.needForceUpgrade(appVersion, versionName);
                                UpgradeManager.getInstance().showUpgradeDialog(getHostActivity(), appVersion.getUrl(), force, appVersion.getContent(), true);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, delayMillis);
    }

    @Override
    public void onLogoFinished() {
        // Logo播放完毕
        finishSafely();
    }

    /**
     * gotoMainPage false (no advert, or a load or image timeout) swaps in the logo animation; true
     * goes straight on to the main activity.
     */
    @Override
    public void onAdvFinished(boolean gotoMainPage, boolean outOfTime) {
        if (!gotoMainPage) {
            // 显示Logo界面
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(AppResources.Id.appContent, new SplashLogoFragment())
                    .commitAllowingStateLoss();
        } else {
            finishSafely();
        }
    }

    private void finishSafely() {
        // Defers finishSplash through BackgroundTask and drops it if the activity is already
        // finishing.
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finishSplash();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so with backAllowed false the back key neither finishes nor leaves
        // the activity.
        if (this.backAllowed) {
            finishSplash();
        }
    }

    /**
     * 处理键盘事件,主要处理广告跳转
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the advert fragment first while it occupies appContent, so it can open the
        // advert's landing page.
        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.appContent);
        if (fragment != null && fragment instanceof SplashAdvFragment) {
            SplashAdvFragment advFragment = (SplashAdvFragment) fragment;
            if (advFragment.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observers added in initContent, whether or not they were registered.
        NotificationCenter.getInstance().removeObserver(this);
        unbindDrawables(findViewById(AppResources.Id.rootView));
    }

    @Override
    public void onNotification(String key, Object value) {
        // The key is ignored, so either the login or the user-state notification ends the splash,
        // and the observer is removed first so later notifications are not delivered.
        NotificationCenter.getInstance().removeObserver(this);
        finishSplash();
    }

    private void showWelcomeAdView() {
        // A null view or a load failure both fall back to the in-app advert fragment; timing out
        // or pressing the button ends the splash.
        AdWelcomeView appStartADView = HuanAD.getInstance().getAppStartADView("YOUR_HUAN_AD_POSITION_ID", "YOUR_HUAN_AD_APP_PACKAGE",
                new AppStartADListener() {
                    @Override
                    public void onTimeFinish() {
                        finishSplash();
                    }

                    @Override
                    public void onClickButton() {
                        finishSplash();
                    }

                    @Override
                    public void onLoadFailure() {
                        showAdvFragment();
                    }
                }, true);
        if (appStartADView != null) {
            FrameLayout content = (FrameLayout) findViewById(AppResources.Id.appContent);
            // Clears appContent before adding the Huan view so that it is the only thing shown.
            content.removeAllViews();
            content.addView(appStartADView);
        } else {
            showAdvFragment();
        }
    }
}
