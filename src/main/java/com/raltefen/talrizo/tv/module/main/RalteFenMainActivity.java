/*
 * Runs the TV home screen: a menu of four tabs plus an avatar and login pair, next to a content
 * area where each tab swaps in its own fragment or lays a web page or video over it. A focus or
 * click on a tab calls the matching select…Tab method, which sets the selected flags and closes
 * overlays. It then calls the matching show…Content method, which reuses, replaces or adds the
 * fragment in the content container. Key presses pass first through the tab rules in onKeyDown and
 * then to the current content fragment, and touches go first to the registered touch listeners.
 * Login, logout, VIP and gift notifications refresh the tabs and content, lifecycle callbacks
 * drive the payment channel and background video, and at start the screen preloads video adverts
 * and begins a chain of randomly timed popup adverts.
 */
package com.raltefen.talrizo.tv.module.main;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrizo.core.app.AppManager;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.app.annotation.BindView;
import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.business.link.LinkManager;
import com.talrizo.core.business.advert.AdvertManager;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.business.download.DownloadManager;
import com.talrizo.core.business.download.DownloadTask;
import com.talrizo.core.business.banner.BannerManager;
import com.talrizo.core.bean.Advert;
import com.talrizo.core.bean.Banner;
import com.talrizo.core.bean.VipPageConfig;
import com.talrizo.core.bean.User;
import com.talrizo.core.bean.WebLink;
import com.talrizo.core.bean.response.ActionResult;
import com.talrizo.core.bean.response.AdvertResult;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.bodymeasure.AppConfig;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.BundleBuilder;
import com.talrizo.core.util.DeviceUtils;
import com.talrizo.core.util.FileCache;
import com.talrizo.core.util.LinkUtils;
import com.talrizo.core.util.UrlUtils;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.TvBaseFragment;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.StatsReporter;
import com.raltefen.talrizo.tv.app.SchemeRouter;
import com.raltefen.talrizo.tv.app.TouchListener;
import com.raltefen.talrizo.tv.module.billing.pay.PaymemberUtils;
import com.raltefen.talrizo.tv.module.webview.WebViewFragment;
import com.raltefen.talrizo.tv.ui.bgvideo.BackgroundView;
import com.raltefen.talrizo.tv.ui.video.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

/**
 * Registers as a NotificationCenter listener in initContent and unregisters in onDestroy; the
 * views that most methods touch are looked up in initContent, so those methods expect it to have
 * run.
 */
public class RalteFenMainActivity extends BaseActivityTV implements NotificationCenter.Listener {

    /**
     * Shows the app version; set at start, then hidden on resume and whenever the recent training,
     * VIP or recommend content is shown.
     */
    private TextView versionText;

    /**
     * Holds the formatted device id; only refreshDeviceId makes it visible, and the train plan and
     * recent training content hide it again.
     */
    private TextView deviceIdText;

    /**
     * Container whose fragment is the current tab content; the four tab views and the login pair
     * around it are kept in step by the select…Tab methods.
     */
    private View contentView;
    private View trainPlanView;
    private View recentTrainView;
    private View profileView;
    private View appRecommendView;
    private LazyLoadingImageView recommendView;
    private View avatarView;
    private View loginButton;

    /**
     * Overlay holding webView, used to show a single banner's web page; hideWebview closes it
     * together with any banner video.
     */
    private View webviewLayout;
    /**
     * Overlay around the vipContentView container, where PaymentWebFragment lives when the
     * membership page is served as a web page.
     */
    private View vipWebviewLayout;
    private WebView webView;
    /**
     * Static background image; the native VIP page shows it, and every other content hides it.
     */
    private View mainBgView;
    /**
     * Red dot on the recommend tab; starts hidden, and refreshGiftBonus turns it on while any
     * banner is unread.
     */
    private View bonusBadgeView;
    /**
     * Also looked up by id in initContent, and that assignment is the one the rest of the code
     * uses.
     */
    @BindView(name = "main_bg_video")
    private BackgroundView mainBgVideo;

    /**
     * Cancelled and cleared in onPause through cancelTimer.
     */
    private TimerTask timerTask;
    /**
     * Membership state captured at each pause; the VIP-update notification compares against it so
     * it reacts only to a change from non-member to member.
     */
    private boolean wasVip = false;
    /**
     * Gates recommendView: focusRecommend and isRecommendFocused touch that view only while this
     * is true.
     */
    private boolean vipMode = false;

    /**
     * First advert returned for each video position, kept after it is saved and its video download
     * is queued.
     */
    private Advert preVideoAdvert;
    private Advert sufVideoAdvert;
    /**
     * Listener for the latest popup-advert download, which marks that advert downloaded when the
     * download completes.
     */
    private DownloadTask.Listener downloadCallback;
    /**
     * True only while the train plan content is the one last shown; the recent training and VIP
     * content set it back to false.
     */
    private boolean isMainContent = false;
    /**
     * Avatar address of the cached user, set by refreshUserInfo and cleared on logout.
     */
    private String avatarUrl = null;


    /**
     * Label of the profile tab, whose text refreshVipLabel switches by membership.
     */
    private TextView profileText;

    /**
     * Size of the content area, filled in once by the first global layout pass in initContent;
     * both stay zero until then.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;

    /**
     * Asked in insertion order by dispatchTouchEvent; the first listener that returns true
     * consumes the touch.
     */
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    /**
     * Builds the screen in a fixed order: layout and base views first, because every findViewById
     * below needs them, then observers, payment channel and any pending link, then view lookups
     * and listeners, and last the default content and network loads. It ends with the train plan
     * content shown, the login pair reset and advert loading started.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {

        setContentView(AppResources.Layout.activity_main);
        initBaseViews();

        // Each observer added here is answered in onNotification; onDestroy removes all of them
        // with one removeObserver call.
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_LOGIN");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_LOGOUT");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_USER_VIP_UPDATE");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_TV_NEW_GIFT");

        // 初始化支付通道
        PaymentChannelManager.getInstance().getPaymentChannel().init();
        // Init and attach happen once here, before the start, resume, pause and stop calls that
        // the lifecycle methods make on the same channel.
        PaymentChannelManager.getInstance().getPaymentChannel().attach(this);

        // A pending link is routed at once, but only when LinkManager reports it ready, adverts
        // are enabled and the link has a description URL; in every other case the home screen
        // stays.
        WebLink webLink = LinkManager.getInstance().getPendingLink();
        if (webLink != null && LinkManager.getInstance().isLinkReady() && AppConfig.getInstance().isAdvertEnabled()) {
            if (!TextUtils.isEmpty(webLink.getDescUrl())) {
                statsParams.put("from", "PreMainPage");
                statsParams.put("click", "auto");
                SchemeRouter.route((BaseActivityTV) getActivity(), webLink.getDescUrl(), null);
            }
        }

        // 显示当前的版本号
        String versionName = AppManager.getInstance().getVersionName();
        versionText = (TextView) findViewById(AppResources.Id.tv_version);
        versionText.setText("TV版本号 " + versionName);

        deviceIdText = (TextView) findViewById(AppResources.Id.tv_device_id);
        profileText = (TextView)findViewById(AppResources.Id.profile_text);

        trainPlanView = findViewById(AppResources.Id.trainPlan);
        recentTrainView = findViewById(AppResources.Id.recentTrain);

        profileView = findViewById(AppResources.Id.profile);

        appRecommendView = findViewById(AppResources.Id.appRecommend);

        avatarView = findViewById(AppResources.Id.avatar);
        bonusBadgeView = findViewById(AppResources.Id.bonus_badge);
        // The badge starts hidden; only refreshGiftBonus shows it, when an unread banner exists.
        bonusBadgeView.setVisibility(View.GONE);

        mainBgView = findViewById(AppResources.Id.main_bg);

        mainBgVideo = (BackgroundView) findViewById(AppResources.Id.main_bg_video);
        webviewLayout = findViewById(AppResources.Id.webview_layout);
        vipWebviewLayout = findViewById(AppResources.Id.vip_webview_layout);
        // The web view lives inside webviewLayout, so showing or hiding the layout shows or hides
        // the page.
        webView = (WebView) webviewLayout.findViewById(AppResources.Id.webview);

        contentView = findViewById(AppResources.Id.content);

        // Reads the content size on the first layout only: the listener removes itself, so later
        // size changes do not update contentWidth and contentHeight.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentHeight = contentView.getHeight();
                contentWidth = contentView.getWidth();

                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });


        // Focusing a tab with the remote acts like clicking it: the tab is selected and its
        // content shown. The isActivityAlive check drops focus events that arrive while the
        // activity is going away.
        trainPlanView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!isActivityAlive()) {
                    return;
                }
                if (hasFocus) {
                    StatsReporter.reportPayStep1();

                    selectTrainPlanTab();
                    showTrainPlanContent();

                }
            }
        });
        recentTrainView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!isActivityAlive()) {
                    return;
                }
                if (hasFocus) {
                    StatsReporter.reportPayStep2();

                    selectRecentTrainTab();
                    showRecentTrainContent();
                }
            }
        });
        profileView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!isActivityAlive()) {
                    return;
                }
                // The profile tab reloads only when it gains focus while not already selected, so
                // returning focus to it from its own VIP page keeps the loaded page.
                if (!v.isSelected() && hasFocus) {
                    StatsReporter.reportPayStep3();
                    selectProfileTab();
                    showVipContent();
                }
            }
        });
        appRecommendView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!isActivityAlive()) {
                    return;
                }
                if (hasFocus) {
                    selectAppRecommendTab();
                    showRecommendContent();
                }
            }
        });

        loginButton = findViewById(AppResources.Id.loginBtn);

        // The avatar image grows to 1.2 times its size while the avatar has focus and returns to
        // scale 1 when focus leaves.
        final View avatarImage = avatarView.findViewById(AppResources.Id.avatar_img);

        avatarView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!isActivityAlive()) {
                    return;
                }
                if (hasFocus) {
                    avatarImage.animate()
                        .scaleX(1.2f)
                        .scaleY(1.2f)
                        .start();
                } else {
                    avatarImage.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .start();
                }
            }
        });


        // Starts with the default icon; refreshUserInfo replaces it with the user's avatar once a
        // logged-in user is cached.
        final LazyLoadingImageView avatarImageView = (LazyLoadingImageView)avatarView.findViewById(AppResources.Id.avatar_img);
        avatarImageView.setImageResource(AppResources.Drawable.icon_avatar);
        // Clicks repeat the focus actions without the selected check, so a click on the profile
        // tab reloads the VIP content each time.
        trainPlanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsReporter.reportPayStep1();

                selectTrainPlanTab();
                showTrainPlanContent();

            }
        });
        recentTrainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsReporter.reportPayStep2();

                selectRecentTrainTab();
                showRecentTrainContent();

            }
        });
        profileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsReporter.reportPayStep3();

                selectProfileTab();
                showVipContent();
            }
        });
        appRecommendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAppRecommendTab();
                showRecommendContent();
            }
        });

        // The avatar has no tab content of its own: a click clears the tab selection and opens the
        // profile or the login page.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsReporter.reportPayStep0();

                selectAvatarTab();
                openAvatarPage();
            }
        });

        // Default state: background video set, membership label chosen and the train plan content
        // in place before any tab is touched.
        playBackgroundVideo();
        refreshVipLabel();

        showTrainPlanContent();
        resetLoginViews();

        // A logged-in user's purchases are synced first, and only a successful sync triggers a
        // forced user refresh.
        if (UserManager.getInstance().isLoggedIn()) {
            PurchaseManager.getInstance().syncPurchases(getContext(), new HttpClient.ResponseCallback<ResultUtils>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ResultUtils resultUtils) {
                    if (ResultUtils.isSuccess(resultUtils)) {
                        UserManager.getInstance().refreshUser(getContext(), true, null);
                    }
                }
            });
        }

        // Adverts load last; the popup chain starts with the configured popup count as its number
        // of remaining rounds.
        loadPreVideoAdvert();
        loadSufVideoAdvert();
        scheduleAdvertPopup(AppConfig.getInstance().getPopupCount());

    }

    @Override
    protected void onInitData(BaseFragment fragment) {

    }

    /**
     * Chooses the profile tab label from membership: the renewal text when UserManager reports VIP
     * or PaymemberUtils reports an active membership, the join text otherwise. The label is set
     * inside a Runnable handed to BackgroundTask.post.
     */
    public void refreshVipLabel() {
        BackgroundTask.post(new Runnable() {
            public void run() {
                if (UserManager.getInstance().isVip() || PaymemberUtils.isMemberActive()) {
                    profileText.setText("会员续费");
                } else {
                    profileText.setText("开通会员");
                }
            }
        });
    }



    /**
     * Formats the id with DeviceUtils and shows it; the train plan and recent training content
     * hide it again.
     */
    public void refreshDeviceId() {
        String deviceId = DeviceUtils.formatDeviceId(AppManager.getInstance().getDeviceId());
        deviceIdText.setText(deviceId);
        deviceIdText.setVisibility(View.VISIBLE);
    }


    public void focusTrainPlan() {
        trainPlanView.requestFocus();
    }

    public void focusRecentTrain() {
        recentTrainView.requestFocus();
    }

    public void focusProfile() {
        profileView.requestFocus();
    }

    /**
     * These focus checks are what onKeyDown, isMenuFocused and moveMenu read to decide where a key
     * goes.
     */
    public boolean isTrainPlanFocused() {
        return trainPlanView.isFocused();
    }

    public boolean isRecentTrainFocused() {
        return recentTrainView.isFocused();
    }

    public void clearRecentTrainFocus() {
        recentTrainView.clearFocus();
    }

    public boolean isProfileFocused() {
        return profileView.isFocused();
    }

    public void focusAppRecommend() {
        appRecommendView.requestFocus();
    }

    public boolean isAppRecommendFocused() {
        return appRecommendView.isFocused();
    }

    /**
     * Both login views are made visible either way; focus goes to the avatar for a logged-in user
     * and to the login button otherwise.
     */
    public void focusLogin() {
        if (UserManager.getInstance().isLoggedIn()) {
            avatarView.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            avatarView.requestFocus();
        } else {
            avatarView.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            loginButton.requestFocus();
        }
    }

    public boolean isAvatarFocused() {
        return avatarView.isFocused();
    }

    public boolean isLoginFocused() {
        return loginButton.isFocused();
    }

    /**
     * Marks the train plan tab as the one selected tab, clears focus from the other tabs and the
     * content, resets the login pair and closes both web overlays. Only flags and overlays change
     * here; showTrainPlanContent swaps the content.
     */
    private void selectTrainPlanTab() {
        recentTrainView.clearFocus();
        profileView.clearFocus();
        appRecommendView.clearFocus();

        trainPlanView.setSelected(true);
        recentTrainView.setSelected(false);
        profileView.setSelected(false);
        appRecommendView.setSelected(false);
        resetLoginViews();
        clearContentFocus();
        hideVipWebview();
        hideWebview();

    }

    /**
     * Same steps as selectTrainPlanTab, with the recent training tab as the selected one.
     */
    private void selectRecentTrainTab() {
        trainPlanView.clearFocus();
        profileView.clearFocus();
        appRecommendView.clearFocus();

        trainPlanView.setSelected(false);
        recentTrainView.setSelected(true);
        profileView.setSelected(false);
        appRecommendView.setSelected(false);
        resetLoginViews();
        clearContentFocus();
        hideVipWebview();
        hideWebview();
    }

    /**
     * Unlike the other tabs, this leaves the VIP web overlay open and the content focus alone,
     * because showVipContent decides right after between the web page and the native page.
     */
    private void selectProfileTab() {
        trainPlanView.clearFocus();
        recentTrainView.clearFocus();
        appRecommendView.clearFocus();

        trainPlanView.setSelected(false);
        recentTrainView.setSelected(false);
        profileView.setSelected(true);
        appRecommendView.setSelected(false);
        resetLoginViews();
        hideWebview();
    }

    /**
     * Leaves webviewLayout alone: showRecommendContent hides it through resetContent and may show
     * it again for a single banner page.
     */
    private void selectAppRecommendTab() {
        trainPlanView.clearFocus();
        recentTrainView.clearFocus();
        profileView.clearFocus();

        trainPlanView.setSelected(false);
        recentTrainView.setSelected(false);
        profileView.setSelected(false);
        appRecommendView.setSelected(true);

        resetLoginViews();
        clearContentFocus();
        hideVipWebview();
    }

    /**
     * Deselects all four tabs and moves the selection to the login pair; used by avatar clicks and
     * by the up key from the train plan tab.
     */
    private void selectAvatarTab() {
        trainPlanView.clearFocus();
        recentTrainView.clearFocus();
        profileView.clearFocus();
        appRecommendView.clearFocus();

        trainPlanView.setSelected(false);
        recentTrainView.setSelected(false);
        profileView.setSelected(false);
        appRecommendView.setSelected(false);

        selectLoginViews();

        clearContentFocus();
        hideVipWebview();
        hideWebview();
    }

    /**
     * Drops focus and selection from the avatar and login button but keeps both visible.
     */
    private void resetLoginViews() {
        loginButton.clearFocus();
        loginButton.setSelected(false);
        avatarView.clearFocus();
        avatarView.setSelected(false);
        avatarView.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
    }

    /**
     * Puts focus on the avatar and marks both login views selected.
     */
    private void selectLoginViews() {
        avatarView.requestFocus();

        loginButton.setSelected(true);
        avatarView.setSelected(true);
        avatarView.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows MainTrainFragment in the content container. An existing MainTrainFragment is kept,
     * releases its grid focus and refreshes; a PaymentFragment or RecommendFragment hides its root
     * view and is replaced; any other fragment is replaced, and an empty container gets a new one.
     * resetContent runs first so overlays from other tabs are gone before the swap.
     */
    private void showTrainPlanContent() {
        StatsReporter.reportPayStep1();

        resetContent();

        isMainContent = true;
        mainBgView.setVisibility(View.GONE);
        deviceIdText.setVisibility(View.GONE);
        final LazyLoadingImageView mainBgView = (LazyLoadingImageView)findViewById(AppResources.Id.main_bg);
        if (!UrlUtils.resolveUrl("", "").equals(mainBgView.getUrl())) {
            mainBgView.loadImage("", "");
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
        // commitAllowingStateLoss lets the swap run even after the activity state has been saved,
        // in which case this transaction is not part of any restored state.
        if (fragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(AppResources.Id.content, new MainTrainFragment())
                    .commitAllowingStateLoss();
        } else if (fragment instanceof MainTrainFragment) {
            ((MainTrainFragment) fragment).releaseGridFocus();
            ((MainTrainFragment) fragment).refreshData();
        } else {
            if (fragment instanceof PaymentFragment) {
                ((PaymentFragment) fragment).hideRootView();
            } else if (fragment instanceof RecommendFragment) {
                ((RecommendFragment) fragment).hideRootView();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(AppResources.Id.content, new MainTrainFragment())
                    .commitAllowingStateLoss();
        }

    }

    /**
     * Same fragment pattern as showTrainPlanContent with RecentVideoFragment, and it also hides
     * the version text.
     */
    private void showRecentTrainContent() {
        StatsReporter.reportPayStep2();

        resetContent();

        isMainContent = false;
        mainBgView.setVisibility(View.GONE);
        deviceIdText.setVisibility(View.GONE);
        versionText.setVisibility(View.GONE);
        final LazyLoadingImageView mainBgView = (LazyLoadingImageView)findViewById(AppResources.Id.main_bg);
        if (!UrlUtils.resolveUrl("", "").equals(mainBgView.getUrl())) {
            mainBgView.loadImage("", "");
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);

        if (fragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(AppResources.Id.content, new RecentVideoFragment())
                    .commitAllowingStateLoss();
        } else if (fragment instanceof RecentVideoFragment) {
            ((RecentVideoFragment) fragment).releaseGridFocus();
            ((RecentVideoFragment) fragment).refreshData();
        } else {
            if (fragment instanceof PaymentFragment) {
                ((PaymentFragment) fragment).hideRootView();
            } else if (fragment instanceof RecommendFragment) {
                ((RecommendFragment) fragment).hideRootView();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(AppResources.Id.content, new RecentVideoFragment())
                    .commitAllowingStateLoss();
        }

    }

    /**
     * Shows the membership page in one of two forms. When isWebLinkAllowed accepts getWebLink, the
     * tab content is hidden and PaymentWebFragment goes into the vipContentView container with the
     * page from getVipUrl; an existing PaymentWebFragment only reloads its page. Otherwise the
     * native PaymentFragment goes into the content container over a static background, and one
     * already there is refreshed.
     */
    private void showVipContent() {
        StatsReporter.reportPayStep3();

        // resetTabs turns tab focusability back on, which onContentFocused may have switched off.
        resetTabs();
        isMainContent = false;
        versionText.setVisibility(View.GONE);

        final WebLink link = getWebLink();
        if (isWebLinkAllowed(link)) {
            // resetVip hides the content container and the banner web overlay before the VIP web
            // page takes the area.
            resetVip();

            // 使用 h5 代替普通的会员购买
            mainBgView.setVisibility(View.GONE);
            vipWebviewLayout.setVisibility(View.VISIBLE);

            Fragment vipWebFragment = getSupportFragmentManager().findFragmentById(AppResources.Id.vipContentView);
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);

            // Each branch hides the root view of the fragment in the content container first,
            // because only the vipContentView container is replaced here and that fragment stays
            // attached.
            if (vipWebFragment == null) {
                if (currentFragment instanceof MainTrainFragment) {
                    ((MainTrainFragment) currentFragment).hideRootView();
                } else if (currentFragment instanceof RecentVideoFragment) {
                    ((RecentVideoFragment) currentFragment).hideRootView();
                } else if (currentFragment instanceof RecommendFragment) {
                    ((RecommendFragment) currentFragment).hideRootView();
                } else if (currentFragment instanceof NewGiftFragment) {
                    ((NewGiftFragment) currentFragment).hideRootView();
                }

                // The stats parameters handed to the new fragment record a menu click on the main
                // page.
                statsParams.put("from", "MainPage");
                statsParams.put("click", "TabMenu");
                vipWebFragment =
                        PaymentWebFragment.newInstance(getContext(), PaymentWebFragment.class, getVipUrl(), statsParams);
                getSupportFragmentManager().beginTransaction()
                        .replace(AppResources.Id.vipContentView, vipWebFragment)
                        .commitAllowingStateLoss();
            } else {
                // An existing payment web fragment is reused and only reloads; any other fragment
                // in the VIP container is replaced with a new one.
                if (vipWebFragment instanceof PaymentWebFragment) {
                    if (currentFragment instanceof MainTrainFragment) {
                        ((MainTrainFragment) currentFragment).hideRootView();
                    } else if (currentFragment instanceof RecentVideoFragment) {
                        ((RecentVideoFragment) currentFragment).hideRootView();
                    } else if (currentFragment instanceof RecommendFragment) {
                        ((RecommendFragment) currentFragment).hideRootView();
                    } else if (currentFragment instanceof NewGiftFragment) {
                        ((NewGiftFragment) currentFragment).hideRootView();
                    }
                    ((PaymentWebFragment)vipWebFragment).loadWebPage();
                } else {
                    if (currentFragment instanceof MainTrainFragment) {
                        ((MainTrainFragment) currentFragment).hideRootView();
                    } else if (currentFragment instanceof RecentVideoFragment) {
                        ((RecentVideoFragment) currentFragment).hideRootView();
                    } else if (currentFragment instanceof RecommendFragment) {
                        ((RecommendFragment) currentFragment).hideRootView();
                    } else if (currentFragment instanceof NewGiftFragment) {
                        ((NewGiftFragment) currentFragment).hideRootView();
                    }
                    statsParams.put("from", "MainPage");
                    statsParams.put("click", "TabMenu");
                    vipWebFragment =
                            PaymentWebFragment.newInstance(getContext(), PaymentWebFragment.class, getVipUrl(), statsParams);
                    getSupportFragmentManager().beginTransaction()
                            .replace(AppResources.Id.vipContentView, vipWebFragment)
                            .commitAllowingStateLoss();
                }
            }
        } else {
            // resetContent shows the content container again and closes the VIP overlay before the
            // native page is placed.
            resetContent();

            // 使用原生界面
            mainBgView.setVisibility(View.VISIBLE);
            vipWebviewLayout.setVisibility(View.GONE);

            // 会员页的背景
            final LazyLoadingImageView mainBgView = (LazyLoadingImageView)findViewById(AppResources.Id.main_bg);
            mainBgView.setVisibility(View.VISIBLE);
            VipPageConfig pageInfo = null;
            mainBgView.loadImage(pageInfo != null && !TextUtils.isEmpty(pageInfo.getPageBgImg()) ? pageInfo.getPageBgImg() : "ft-info/tv_raltefen_vip3_bg.jpg", "");

            Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
            // Same reuse, hide-and-replace or add pattern as the other tabs, here with
            // PaymentFragment.
            if (fragment == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(AppResources.Id.content, new PaymentFragment())
                        .commitAllowingStateLoss();
            } else if (fragment instanceof PaymentFragment){
                ((PaymentFragment)fragment).refreshData();
            } else {
                if (fragment instanceof MainTrainFragment) {
                    ((MainTrainFragment) fragment).hideRootView();
                } else if (fragment instanceof RecentVideoFragment) {
                    ((RecentVideoFragment) fragment).hideRootView();
                } else if (fragment instanceof RecommendFragment) {
                    ((RecommendFragment) fragment).hideRootView();
                } else if (fragment instanceof NewGiftFragment) {
                    ((NewGiftFragment) fragment).hideRootView();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(AppResources.Id.content, new PaymentFragment())
                        .commitAllowingStateLoss();
            }
        }

    }

    /**
     * Picks the recommend tab content. A new user with the gift enabled and an allowed link gets
     * NewGiftFragment over its own background. Otherwise more than one banner shows
     * RecommendFragment, exactly one banner is shown as a web page, a video or a photo, and none
     * gives a default background. The last two cases then put AppDownloadFragment into the content
     * container. For example two banners lead to RecommendFragment and an early return, while one
     * banner with a blank URL and a video address plays that video.
     */
    private void showRecommendContent() {
        // 首先检测新人是不是有新人福利，如果有新人福利，则跳转到新人福利
        if (!isActivityAlive()) {
            return;
        }
        BackgroundTask.post(new Runnable() {
           public void run() {
               // Tab focus and overlays are reset first, so an earlier banner page or video never
               // stays on top of the new content.
               resetTabs();
               resetContent();

               mainBgView.setVisibility(View.GONE);
               bonusBadgeView.setVisibility(View.GONE);
               versionText.setVisibility(View.GONE);

               final WebLink webLink = LinkManager.getInstance().getCurrentLink();

               // The gift check comes first; the banner list is only read when the user is a
               // member, the gift is off or the link is not allowed.
               if (isNewUser() && hasGiftBonus() && isWebLinkAllowed(webLink)) {
                   final LazyLoadingImageView mainBgView = (LazyLoadingImageView)findViewById(AppResources.Id.main_bg);
                   mainBgView.loadImage("ft-info/tv_recommend_new_gift_20171214.jpg", "");
                   Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
                   if (fragment == null) {
                       getSupportFragmentManager().beginTransaction()
                               .replace(AppResources.Id.content, new NewGiftFragment())
                               .commitAllowingStateLoss();
                   } else if (fragment instanceof NewGiftFragment) {
                       ((NewGiftFragment) fragment).refreshData();
                   } else {
                       getSupportFragmentManager().beginTransaction()
                               .replace(AppResources.Id.content, new NewGiftFragment())
                               .commitAllowingStateLoss();
                   }
               } else {

                   List<Banner> banners = BannerManager.getInstance().getBannerList();

                   // A null list and an empty one take the same default-background path.
                   if (banners != null && banners.size() > 0) {

                       if (banners.size() == 1) {
                           Banner banner = banners.get(0);
                           // Only the single-banner case reports a banner as shown here.
                           BannerManager.getInstance().reportBannerShown(getContext(), new int[]{banner.getId()});

                           // Blank strings count as missing: each address is trimmed before its
                           // length is checked, and the URL, video and photo are tried in that
                           // order.
                           if (banner.getUrl() != null && banner.getUrl().trim().length() > 0) {
                               webView.loadUrl(banner.getUrl());
                               webviewLayout.setVisibility(View.VISIBLE);
                           } else if (banner.getVideo() != null && banner.getVideo().trim().length() > 0) {
                               final View videoLayout = findViewById(AppResources.Id.video_layout);
                               videoLayout.setVisibility(View.VISIBLE);

                               final VideoView videoView = (VideoView) videoLayout.findViewById(AppResources.Id.videoView);
                               final View loadingView = videoLayout.findViewById(AppResources.Id.loading);
                               // The loading view covers the video until the player is prepared,
                               // when playback starts and the loading view is hidden.
                               loadingView.setVisibility(View.VISIBLE);

                               videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                   public void onPrepared(MediaPlayer mp) {
                                       if (videoView != null) {
                                           videoView.start();
                                       }
                                       BackgroundTask.post(new Runnable() {
                                           public void run() {
                                               loadingView.setVisibility(View.GONE);
                                           }
                                       });
                                   }
                               });

                               videoView.setVideoURI(Uri.parse(banner.getVideo()));

                               // The banner photo, when present, fills the image view inside the
                               // video layout.
                               if (banner.getPhoto() != null && banner.getPhoto().trim().length() > 0) {
                                   ((LazyLoadingImageView) videoLayout.findViewById(AppResources.Id.imageView)).loadImage(banner.getPhoto(), "");
                               }
                           } else if (banner.getPhoto() != null && banner.getPhoto().trim().length() > 0) {
                               View mainBgImageView = findViewById(AppResources.Id.main_bg);
                               if (mainBgImageView instanceof LazyLoadingImageView) {
                                   ((LazyLoadingImageView) mainBgImageView).loadImage(banner.getPhoto(), "");
                               }
                           }
                       } else {
                           Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
                           if (fragment == null) {
                               getSupportFragmentManager().beginTransaction()
                                       .replace(AppResources.Id.content, new RecommendFragment())
                                       .commitAllowingStateLoss();
                           } else if (fragment instanceof RecommendFragment) {
                               ((RecommendFragment) fragment).releaseGridFocus();
                               ((RecommendFragment) fragment).refreshData();
                           } else {
                               if (fragment instanceof PaymentFragment) {
                                   ((PaymentFragment) fragment).hideRootView();
                               }
                               getSupportFragmentManager().beginTransaction()
                                       .replace(AppResources.Id.content, new RecommendFragment())
                                       .commitAllowingStateLoss();
                           }
                           // Returning here skips the AppDownloadFragment step below, which
                           // applies only to one banner or none.
                           return;
                       }
                   } else {

                       View mainBgImageView = findViewById(AppResources.Id.main_bg);
                       if (mainBgImageView instanceof LazyLoadingImageView) {
                           ((LazyLoadingImageView) mainBgImageView).loadImage("ft-info/tv_yoga_app_bonus_1100.jpg", "");
                       }

                   }

                   // The download fragment is added or put in place of another fragment, and one
                   // that is already there is left as it is without a refresh.
                   Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
                   if (fragment == null) {
                       getSupportFragmentManager().beginTransaction()
                               .replace(AppResources.Id.content, new AppDownloadFragment())
                               .commitAllowingStateLoss();
                   } else if (!(fragment instanceof AppDownloadFragment)) {
                       getSupportFragmentManager().beginTransaction()
                               .replace(AppResources.Id.content, new AppDownloadFragment())
                               .commitAllowingStateLoss();
                   }


               }
           }
        });

    }


    /**
     * Opens the profile screen for a logged-in user and the default login screen otherwise.
     */
    private void openAvatarPage() {
        if (UserManager.getInstance().isLoggedIn()) {
            RalteFenNavigator.startProfile(getHostActivity());
        } else {
            RalteFenNavigator.startWeChatLoginDefault(getHostActivity());
        }
    }

    private void hideVipWebview() {
        vipWebviewLayout.setVisibility(View.GONE);
    }

    /**
     * Closing the banner web page also stops any banner video, since the single-banner case uses
     * the one or the other.
     */
    private void hideWebview() {
        stopPreVideo();
        webviewLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the video layout, clears the video source and stops playback; it runs even when no
     * video was started.
     */
    private void stopPreVideo() {
        View videoLayout = findViewById(AppResources.Id.video_layout);
        videoLayout.setVisibility(View.GONE);

        VideoView videoView = (VideoView) videoLayout.findViewById(AppResources.Id.videoView);
        videoView.setVideoURI(null);
        videoView.stopPlayback();
    }



    /**
     * Read by focusRecommend and isRecommendFocused before they touch recommendView.
     */
    public boolean isVipMode() {
        return vipMode;
    }

    public void focusRecommend() {
        if (isVipMode()) {
            recommendView.requestFocus();
        }
    }

    public boolean isRecommendFocused() {
        if (isVipMode()) {
            return recommendView.isFocused();
        } else {
            return false;
        }
    }

    /**
     * Handles remote keys in two stages: tab rules first, then the fragment in the content
     * container, and the activity's default handling when neither consumes the key. Unknown key
     * codes are swallowed at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == event.KEYCODE_UNKNOWN) {
            return true;
        }
        // Any key makes the three main tabs focusable again, undoing onContentFocused, so the key
        // can move focus back onto them.
        trainPlanView.setFocusable(true);
        recentTrainView.setFocusable(true);
        profileView.setFocusable(true);

        switch (keyCode) {
            // Back skips the content fragments and goes straight to the default handling.
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
            // Up from the train plan tab moves to the login pair; up from the recommend view
            // returns to the profile tab.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (isTrainPlanFocused()) {
                    selectAvatarTab();
                    return true;
                }
                if (isRecommendFocused()) {
                    focusProfile();
                    return true;
                }
                break;

            // Left is swallowed on the three main tabs and the login pair, so focus cannot leave
            // them sideways; the recommend tab is not in this list, so left there reaches the
            // fragment and the default handling.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isTrainPlanFocused() || isRecentTrainFocused() || isProfileFocused() || isAvatarFocused() || isLoginFocused()) {
                    return true;
                }
                break;

            // Down from the avatar or login button bypasses the content fragments and uses the
            // default handling.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isAvatarFocused() || isLoginFocused()) {
                    return super.onKeyDown(keyCode, event);
                }
                break;

            // Right re-selects the focused tab, which clears content focus and overlays as that
            // tab's select method does, and then lets the fragment handle the key as well.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isTrainPlanFocused()) {
                    selectTrainPlanTab();
                } else if (isRecentTrainFocused()) {
                    selectRecentTrainTab();
                } else if (isProfileFocused()) {
                    selectProfileTab();
                } else if (isAppRecommendFocused()) {
                    selectAppRecommendTab();
                }
                break;
            default:
                break;
        }

        // Each content fragment type has its own key method; a fragment of any other type, such as
        // NewGiftFragment or AppDownloadFragment, never receives the key here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
        if (fragment instanceof MainTrainFragment) {
            if (((MainTrainFragment) fragment).handleKey(keyCode, event)) {
                return true;
            }
        } else if (fragment instanceof RecentVideoFragment) {
            if (((RecentVideoFragment) fragment).handleKeyEvent(keyCode, event)) {
                return true;
            }
        } else if (fragment instanceof PaymentFragment) {
            if (((PaymentFragment) fragment).onKeyDown(keyCode, event)) {
                return true;
            }
        } else if (fragment instanceof RecommendFragment) {
            if (((RecommendFragment) fragment).onKeyEvent(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * A touch that reaches the activity also makes the main tabs focusable again, as a key press
     * does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trainPlanView.setFocusable(true);
        recentTrainView.setFocusable(true);
        profileView.setFocusable(true);
        return super.onTouchEvent(event);
    }

    /**
     * Offers every touch to the registered listeners before the normal dispatch; the first
     * listener returning true ends it, and with no listeners or none consuming, the window
     * dispatches as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean intercept = false;

        for (TouchListener listener : touchListeners) {
            intercept = listener.onTouch(ev);
            if (intercept) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Listeners are kept in a list, so adding the same one twice makes it asked twice, and removal
     * takes out only one occurrence.
     */
    @Override
    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    /**
     * Starts the payment channel, then brings the membership state up to date: a logged-in user is
     * refreshed with force, otherwise purchases are synced and the profile label is recomputed
     * once the sync answers, whatever its result.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PaymentChannelManager.getInstance().getPaymentChannel().start(this);

        if (UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().refreshUser(getContext(), true, null);
        } else {
            PurchaseManager.getInstance().syncPurchases(getContext(), new HttpClient.ResponseCallback<ActionResult>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ActionResult actionResult) {
                    refreshVipLabel();
                }
            });
        }
    }

    /**
     * Resumes the payment channel, hides the version text, redraws the avatar and name from the
     * cached user and restarts the background video paused in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PaymentChannelManager.getInstance().getPaymentChannel().resume(this);
        versionText.setVisibility(View.GONE);

        refreshUserInfo();
        mainBgVideo.startVideo();
    }

    /**
     * Sets the bundled background video with a fallback drawable; an IOException is printed and
     * otherwise ignored.
     */
    private void playBackgroundVideo() {
        try {
            mainBgVideo.setVideoSource("main_video.mp4", AppResources.Drawable.main_video_bg);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the login pair from UserManager. A logged-in user with a cached record shows that
     * record's avatar, when not empty, and username; without a cached record the views keep what
     * they showed. When logged out they show the default icon and the login text.
     */
    public void refreshUserInfo() {
        if (UserManager.getInstance().isLoggedIn()) {
            avatarView.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            User user = UserManager.getInstance().getCachedUser();

            if (user != null) {
                if (!TextUtils.isEmpty(user.getAvatar())) {
                    avatarUrl = user.getAvatar();
                    final LazyLoadingImageView imageView = (LazyLoadingImageView)findViewById(AppResources.Id.avatar_img);
                    imageView.loadImage(avatarUrl, "medium2");
                }
                ((TextView) loginButton).setText(user.getUsername());
            }
        } else {
            avatarView.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            final LazyLoadingImageView avatarImageView = (LazyLoadingImageView)findViewById(AppResources.Id.avatar_img);
            avatarImageView.setImageResource(AppResources.Drawable.icon_avatar);
            ((TextView) loginButton).setText(AppResources.StringRes.login);
        }
    }

    /**
     * Back never closes the activity directly; it always goes through showExitDialog.
     */
    @Override
    public void onBackPressed() {


        showExitDialog();
    }

    /**
     * Hands leaving the app to RalteFenNavigator.exitApp with the host activity.
     */
    private void showExitDialog() {
        RalteFenNavigator.exitApp(getHostActivity());
    }

    /**
     * Cancels the timer task, pauses the payment channel and background video, and records whether
     * the user is a member at this moment, for onNotification to compare against.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelTimer();

        PaymentChannelManager.getInstance().getPaymentChannel().pause(this);

        mainBgVideo.pauseVideo();

        if (UserManager.getInstance().isVip() || PaymemberUtils.isMemberActive()) {
            wasVip = true;
        } else {
            wasVip = false;
        }
    }

    /**
     * Does nothing when no task is pending; clearing the field makes a second call a no-op.
     */
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Stops the payment channel, pairing with the start in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        PaymentChannelManager.getInstance().getPaymentChannel().stop(this);
    }

    /**
     * Removes this activity from every notification it observed and releases drawables under the
     * root view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(this);
        unbindDrawables(findViewById(AppResources.Id.rootView));
    }

    /**
     * Reacts to the four names registered in initContent and ignores all others. Logout resets the
     * login pair and refreshes a shown MainTrainFragment; login refreshes the banner title and
     * badge and the same fragment. A VIP update refreshes it only when the user became a member
     * since the last pause; a new gift refreshes the user views and moves to the VIP or train plan
     * content.
     */
    @Override
    public void onNotification(String name, Object data) {
        if ("NOTIFICATION_LOGOUT".equals(name)) {
            BackgroundTask.post(new Runnable() {
                public void run() {
                    // Only the avatar image and button text are reset; the visibility of the login
                    // pair stays as it was.
                    avatarUrl = null;
                    final LazyLoadingImageView imageView = (LazyLoadingImageView)avatarView.findViewById(AppResources.Id.avatar_img);
                    imageView.setImageResource(AppResources.Drawable.icon_avatar);
                    ((TextView) loginButton).setText(AppResources.StringRes.login);

                    Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
                    if (fragment instanceof MainTrainFragment) {
                        ((MainTrainFragment) fragment).refreshData();
                    }
                }
            });
        } else if ("NOTIFICATION_LOGIN".equals(name)) {
            BackgroundTask.post(new Runnable() {
                public void run() {
                    refreshGiftBonus();

                    Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
                    if (fragment instanceof MainTrainFragment) {
                        ((MainTrainFragment) fragment).refreshData();
                    }
                }
            });
        } else if ("NOTIFICATION_USER_VIP_UPDATE".equals(name)) {
            // wasVip comes from onPause: for example wasVip false with isVip now true refreshes
            // the train content, while wasVip true never does.
            if (!wasVip && (UserManager.getInstance().isVip() || PaymemberUtils.isMemberActive())) {
                BackgroundTask.post(new Runnable() {
                    public void run() {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
                        if (fragment instanceof MainTrainFragment) {
                            ((MainTrainFragment) fragment).refreshData();
                        }
                    }
                });
            }
        } else if ("NOTIFICATION_TV_NEW_GIFT".equals(name)) {
            BackgroundTask.post(new Runnable() {
                public void run() {
                    refreshUserInfo();
                    // With the gift enabled the recommend tab is taken out of the menu; otherwise
                    // its title and badge are refreshed from the banner list.
                    if (AppConfig.getInstance().isNewGiftEnabled()) {
                        hideAppRecommend();
                    } else {
                        refreshGiftBonus();
                    }
                    // Since hasGiftBonus reads the same config flag, the VIP content follows only
                    // when the gift is enabled and the user is not a member; every other case
                    // returns to the train plan.
                    if (hasGiftBonus() && isNewUser()) {
                        selectProfileTab();
                        showVipContent();
                    } else {
                        selectTrainPlanTab();
                        showTrainPlanContent();
                    }
                }
            });
        }
    }

    /**
     * Takes the recommend tab fully out: disabled, deselected, not focusable by key or touch, and
     * gone from the layout.
     */
    private void hideAppRecommend() {
        appRecommendView.setEnabled(false);
        appRecommendView.setSelected(false);
        appRecommendView.setFocusable(false);
        appRecommendView.setFocusableInTouchMode(false);

        appRecommendView.setVisibility(View.GONE);
    }

    /**
     * Sets the recommend tab title; an empty title leaves it unchanged, and a non-member with the
     * gift enabled gets the gift label in place of the title.
     */
    private void showRecommendTitle(final String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }

        BackgroundTask.post(new Runnable() {
            public void run() {
                TextView v = (TextView) findViewById(AppResources.Id.recommend_text);
                if (hasGiftBonus() && isNewUser()) {
                    v.setText("新人福利");
                } else {
                    v.setText(title);
                }
            }
        });
    }

    /**
     * Updates the recommend tab from the banner list: the first banner's title becomes the tab
     * label and the red badge is shown if at least one banner is unread. A null or empty list
     * changes nothing.
     */
    private void refreshGiftBonus() {
        List<Banner> banners = BannerManager.getInstance().getBannerList();
        if (banners == null || banners.size() <= 0) {
            return;
        }

        Banner banner = banners.get(0);
        // A null first entry skips the title, but the unread scan still runs.
        if (banner != null) {
            showRecommendTitle(banner.getTitle());
        }

        // 有未读的 banner 时显示红点
        for (Banner b : banners) {
            // The scan stops at the first unread id, so at most one show is posted, and nothing
            // here hides the badge when every banner is read.
            int bid = b.getId();
            if (!BannerManager.getInstance().isBannerRead(bid)) {
                BackgroundTask.post(new Runnable() {
                   public void run() {
                       bonusBadgeView.setVisibility(View.VISIBLE);
                   }
                });
                break;
            }
        }
    }

    /**
     * Loads the pre-video advert position and keeps the first advert returned. That advert is
     * saved, its show recorded, and its video downloaded into the download directory unless a
     * local copy already exists or it has no video address. A failed or empty result leaves
     * preVideoAdvert unchanged.
     */
    private void loadPreVideoAdvert() {

        AdvertManager.getInstance().loadAdverts(getContext(), "TV_YOGA_VIDEO_PRE", null, new HttpClient.ResponseCallback<AdvertResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, AdvertResult advertResult) {
                if (ResultUtils.isSuccess(advertResult) && advertResult.getAdvers() != null && advertResult.getAdvers().size() > 0) {
                    preVideoAdvert = advertResult.getAdvers().get(0);
                    if (preVideoAdvert != null) {
                        AdvertManager.getInstance().saveAdverts(new Advert[]{preVideoAdvert});
                        AdvertManager.getInstance().recordShow(preVideoAdvert);
                        File downloadPath = DownloadManager.getInstance().getDownloadDir();
                        // The local path is built from the download directory and the video
                        // address, so a download that finished earlier is found again and not
                        // repeated.
                        if (!FileCache.exists(DownloadManager.getInstance().getLocalPath(downloadPath.getAbsolutePath(), preVideoAdvert.getVideoUrl())) && !TextUtils.isEmpty(preVideoAdvert.getVideoUrl())) {
                            DownloadManager.getInstance().startDownload(downloadPath.getAbsolutePath(), preVideoAdvert.getVideoUrl());
                        }
                    }
                }
            }
        });
    }

    /**
     * Same flow as loadPreVideoAdvert for the post-video position, except the advert is marked
     * played in place of recording a show.
     */
    private void loadSufVideoAdvert() {
        AdvertManager.getInstance().loadAdverts(this, "TV_YOGA_VIDEO_SUF", null, new HttpClient.ResponseCallback<AdvertResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, AdvertResult advertResult) {
                if (ResultUtils.isSuccess(advertResult) && advertResult.getAdvers() != null && advertResult.getAdvers().size() > 0) {
                    sufVideoAdvert = advertResult.getAdvers().get(0);
                    if (sufVideoAdvert != null) {
                        AdvertManager.getInstance().saveAdverts(new Advert[]{sufVideoAdvert});
                        AdvertManager.getInstance().markAdvertPlayed(sufVideoAdvert);
                        File downloadPath = DownloadManager.getInstance().getDownloadDir();
                        if (!FileCache.exists(DownloadManager.getInstance().getLocalPath(downloadPath.getAbsolutePath(), sufVideoAdvert.getVideoUrl())) && !TextUtils.isEmpty(sufVideoAdvert.getVideoUrl())) {
                            DownloadManager.getInstance().startDownload(downloadPath.getAbsolutePath(), sufVideoAdvert.getVideoUrl());
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs one popup round and, from inside it, schedules the next with remaining lowered by one,
     * so the chain ends after the count given at start or at the first failed or empty load. Each
     * round loads the popup position, waits 0 to 4 seconds, consumes the first advert and rolls
     * against getPopupChance. A pass waits 2 to 11 more seconds and then downloads or opens the
     * landing URL; a miss opens the landing page only for an advert with neither image nor video.
     * The next round comes 0 to 119 seconds plus getPopupIntervalMs later.
     */
    private void scheduleAdvertPopup(final int remaining) {
        // Zero or a negative count ends the chain; with a count of 2 the rounds run with 2 and
        // then 1, and the call with 0 returns here.
        if (remaining <= 0) {
            return;
        }

        AdvertManager.getInstance().loadAdverts(getContext(), AdvertManager.POSITION_POPUP, null, new HttpClient.ResponseCallback<com.talrizo.core.bean.response.AdvertResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, final com.talrizo.core.bean.response.AdvertResult advertResult) {
                if (ResultUtils.isSuccess(advertResult) && advertResult.getAdvers() != null && advertResult.getAdvers().size() > 0) {
                    // The advert is handled inside a Runnable given to BackgroundTask.post.
                    BackgroundTask.post(new Runnable() {
                        public void run() {
                            // Each delayed step checks isFinishing, so a chain still pending when
                            // the activity finishes stops without touching its views.
                            if (isFinishing()) {
                                return;
                            }

                            final Advert advert = advertResult.getAdvers().get(0);
                            AdvertManager.getInstance().saveAdverts(new Advert[]{advert});
                            // The image is saved ahead of the popup; any failure there is ignored
                            // and the round goes on.
                            if (advert.getImageUrl() != null && advert.getImageUrl().trim().length() > 0) {
                                try {
                                    String fileName = UrlUtils.resolveUrl(advert.getImageUrl(), "");
                                    UrlUtils.saveImage(getContext(), fileName);
                                } catch (Exception e) {
                                }
                            }

                            // One Random serves every delay and roll in this round; v counts
                            // seconds, so nextInt(5) gives a first wait of 0 to 4 seconds.
                            final Random r = new Random();
                            int v = r.nextInt(5);

                            BackgroundTask.postDelayed(new Runnable() {
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    // The advert is consumed before the chance roll, whether or
                                    // not it is shown afterwards.
                                    AdvertManager.getInstance().consumeAdverts(new Advert[]{advert});

                                    // nextInt(100) gives 0 to 99, so a chance of 30 lets 30 of 100
                                    // rolls pass, 0 none and 100 or more all.
                                    if (r.nextInt(100) < AppConfig.getInstance().getPopupChance()) {
                                        // A passing roll with an empty landing URL posts nothing
                                        // further, so that branch schedules no later round.
                                        if (!TextUtils.isEmpty(advert.getLandingUrl())) {
                                            // (v + 2) * 1000 turns nextInt(10) into a wait of 2 to
                                            // 11 seconds.
                                            int v = r.nextInt(10);
                                            BackgroundTask.postDelayed(new Runnable() {
                                                public void run() {
                                                    if (isFinishing()) {
                                                        return;
                                                    }
                                                    // A show is recorded only on the passing branch,
                                                    // after the second wait.
                                                    AdvertManager.getInstance().recordShow(advert);
                                                    // Download links are fetched only on Wi-Fi, into a
                                                    // folder under external storage, while the advert is
                                                    // marked downloading whether or not a download
                                                    // starts.
                                                    if (LinkUtils.isDownloadLink(advert.getLandingUrl())) {
                                                        AdvertManager.getInstance().markAdvertDownloading(advert);
                                                        if (DeviceUtils.isWifiConnected(getContext())) {
                                                            downloadCallback = new DownloadTask.SimpleListener() {
                                                                @Override
                                                                public void onDownloadComplete(DownloadTask task) {
                                                                    AdvertManager.getInstance().markAdvertDownloaded(advert);
                                                                }
                                                            };
                                                            DownloadManager.getInstance().startDownload(Environment.getExternalStorageDirectory() + "/下载", advert.getLandingUrl())
                                                                    .setListener(downloadCallback);
                                                        }
                                                    } else {
                                                        // Any other landing page opens in a WebViewFragment
                                                        // placed in the newBilli container, with
                                                        // KEY_B_JS_CAN_OPEN_WINDOW set to false.
                                                        getSupportFragmentManager().beginTransaction().replace(AppResources.Id.newBilli, Fragment.instantiate(getContext(), WebViewFragment.class.getName(),
                                                                BundleBuilder.create()
                                                                        .put("web_url", advert.getLandingUrl())
                                                                        .put("KEY_B_JS_CAN_OPEN_WINDOW", false)
                                                                        .build()
                                                        )).commitAllowingStateLoss();
                                                    }

                                                    // Worked delay: nextInt(120) of 45 and an interval
                                                    // of 60000 ms put the next round 45000 + 60000 =
                                                    // 105000 ms later.
                                                    BackgroundTask.postDelayed(new Runnable() {
                                                        public void run() {
                                                            scheduleAdvertPopup(remaining - 1);
                                                        }
                                                    }, r.nextInt(120) * 1000 + AppConfig.getInstance().getPopupIntervalMs());
                                                }
                                            }, (v + 2) * 1000);
                                        }
                                    } else {
                                        // On a missed roll the landing page opens only for an
                                        // advert with no image and no video; the next round is
                                        // scheduled either way.
                                        if (TextUtils.isEmpty(advert.getImageUrl()) && TextUtils.isEmpty(advert.getVideoUrl())) {
                                            if (!TextUtils.isEmpty(advert.getLandingUrl())) {
                                                getSupportFragmentManager().beginTransaction()
                                                        .replace(AppResources.Id.newBilli, Fragment.instantiate(getContext(), WebViewFragment.class.getName(),
                                                                BundleBuilder.create()
                                                                        .put("web_url", advert.getLandingUrl())
                                                                        .put("KEY_B_JS_CAN_OPEN_WINDOW", false)
                                                                        .build()
                                                        )).commitAllowingStateLoss();
                                            }
                                        }

                                        BackgroundTask.postDelayed(new Runnable() {
                                            public void run() {
                                                scheduleAdvertPopup(remaining - 1);
                                            }
                                        }, r.nextInt(120) * 1000 + AppConfig.getInstance().getPopupIntervalMs());
                                    }
                                }
                            }, v * 1000);
                        }
                    });
                }
            }
        });

    }

    /** Takes the focus out of the content, so that it returns to the tabs. */
    private void clearContentFocus() {
        contentView.clearFocus();
    }

    /** Shows the tab content again: the content fragment's views, without the video and web pages over it. */
    private void resetContent() {
        // Only a fragment extending TvBaseFragment gets showRootView, which brings back a root
        // view hidden when another tab took over.
        contentView.setVisibility(View.VISIBLE);
        vipWebviewLayout.setVisibility(View.GONE);
        findViewById(AppResources.Id.video_layout).setVisibility(View.GONE);
        webviewLayout.setVisibility(View.GONE);
        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.Id.content);
        if (fragment instanceof TvBaseFragment) {
            ((TvBaseFragment) fragment).showRootView();
        }
    }

    /** Makes the tabs reachable again after the content took them out of the focus order. */
    private void resetTabs() {
        trainPlanView.setFocusable(true);
        recentTrainView.setFocusable(true);
        profileView.setFocusable(true);
    }

    /** Makes way for the VIP web page: the tab content is hidden under it. */
    private void resetVip() {
        // showVipContent calls this before showing vipWebviewLayout; resetContent makes the
        // content container visible again.
        contentView.setVisibility(View.GONE);
        webviewLayout.setVisibility(View.GONE);
    }

    /** The page of the VIP web link, in its "url" parameter. */
    private String getVipUrl() {
        // Takes the url query parameter of the web link's address; Uri returns null when that
        // parameter is absent.
        return Uri.parse(getWebLink().getUrl()).getQueryParameter("url");
    }

    /** A user who has not yet been a member, to whom the new-user gift is offered. */
    private boolean isNewUser() {
        // Membership through either UserManager or PaymemberUtils rules the user out.
        return !UserManager.getInstance().isVip() && !PaymemberUtils.isMemberActive();
    }

    /**
     * Reads only the config flag, so it always equals isNewGiftEnabled and says nothing about the
     * user.
     */
    private boolean hasGiftBonus() {
        return AppConfig.getInstance().isNewGiftEnabled();
    }

    /** True while one of the tabs has the focus. */
    public boolean isMenuFocused() {
        // The avatar and login button do not count as menu focus.
        return isTrainPlanFocused() || isRecentTrainFocused() || isProfileFocused() || isAppRecommendFocused();
    }

    /**
     * This order is the menu order moveMenu steps through: train plan, recent training, profile,
     * recommend.
     */
    private View[] menuTabs() {
        return new View[]{trainPlanView, recentTrainView, profileView, appRecommendView};
    }

    /**
     * Moves focus by step along menuTabs, starting from the focused tab or, when no tab has focus,
     * from the selected one, and clamps at both ends. For example step -1 from index 0 gives
     * max(0, -1) = 0 and keeps the train plan tab, and step 1 from index 3 gives min(3, 4) = 3.
     * With no tab focused or selected nothing moves.
     */
    private void moveMenu(int step) {
        View[] tabs = menuTabs();
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].isFocused() || (!isMenuFocused() && tabs[i].isSelected())) {
                int next = Math.max(0, Math.min(tabs.length - 1, i + step));
                // The target is made focusable first, since onContentFocused may have turned focus
                // off for it.
                tabs[next].setFocusable(true);
                tabs[next].requestFocus();
                return;
            }
        }
    }

    /** Moves the focus to the tab above the current one. */
    public void moveMenuUp() {
        moveMenu(-1);
    }

    /** Moves the focus to the tab below the current one. */
    public void moveMenuDown() {
        moveMenu(1);
    }

    /** Gives the focus back to the selected tab. */
    public void focusMenu() {
        // Falls back to the train plan tab when no tab is selected, as after the avatar was
        // clicked.
        for (View tab : menuTabs()) {
            if (tab.isSelected()) {
                tab.setFocusable(true);
                tab.requestFocus();
                return;
            }
        }
        focusTrainPlan();
    }

    /** The content took the focus: the tabs leave the focus order until the next key or touch. */
    public void onContentFocused() {
        // The recommend tab keeps its focusability; onKeyDown, onTouchEvent, resetTabs, moveMenu
        // and focusMenu turn the other three back on.
        trainPlanView.setFocusable(false);
        recentTrainView.setFocusable(false);
        profileView.setFocusable(false);
    }
}
