/*
 * Static entry points that initialize the app's managers, start background data sync, and open
 * each TV screen through explicit intents. Most launchers target one activity, put string-keyed
 * extras that the target reads, and start it through a ViewHost, some for a result. Video launches
 * first try to set up the video SDK and mark the player NO_HISTORY. The member-payment and exit
 * paths choose between a Weex or web page and a native screen at run time. initCoreModules also
 * registers the HTTP error listener declared at the bottom.
 */
package com.raltefen.talrizo.tv.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrizo.core.app.AppManager;
import com.talrizo.core.app.BaseActivity;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.app.ViewHost;
import com.talrizo.core.bean.Advert;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bean.ProgramDaily;
import com.talrizo.core.bean.VideoInfo;
import com.talrizo.core.bean.WebLink;
import com.talrizo.core.bean.WebOptions;
import com.talrizo.core.bean.response.ProgramListResponse;
import com.talrizo.core.bean.response.ProgramStatsResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.business.advert.AdvertManager;
import com.talrizo.core.bodymeasure.AppConfig;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.train.TrainManager;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.business.sdk.SdkManager;
import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.business.stats.StatsManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.core.data.PayContext;
import com.talrizo.core.module.BaseModule;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.net.SessionFreeRequest;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.JsonUtils;
import com.talrizo.core.util.QrCodeUtils;
import com.talrizo.core.util.TimerUtil;
import com.talrizo.core.util.ViewUtils;
import com.raltefen.talrizo.tv.AppResources.DimenRes;
import com.raltefen.talrizo.tv.AppResources.Id;
import com.raltefen.talrizo.tv.AppResources.Layout;
import com.raltefen.talrizo.tv.module.billing.pay.QrPaymentActivity;
import com.raltefen.talrizo.tv.module.billing.pay.RalteFenPayProgramActivity;
import com.raltefen.talrizo.tv.module.billing.pay.RalteFenPaymemberActivity;
import com.raltefen.talrizo.tv.module.exit.ExitAppActivity;
import com.raltefen.talrizo.tv.module.exit.ExitAppWebViewActivity;
import com.raltefen.talrizo.tv.module.main.RalteFenMainActivity;
import com.raltefen.talrizo.tv.module.player.video.VideoPlayerActivity;
import com.raltefen.talrizo.tv.module.program.detail.RalteFenProgramDescInfoActivity;
import com.raltefen.talrizo.tv.module.program.detail.RalteFenProgramDetailActivity;
import com.raltefen.talrizo.tv.module.program.detail.RalteFenProgramPreviewActivity;
import com.raltefen.talrizo.tv.module.user.LoginActivity;
import com.raltefen.talrizo.tv.module.user.BindMobileActivity;
import com.raltefen.talrizo.tv.module.user.ProfileActivity;
import com.raltefen.talrizo.tv.module.user.WeChatLoginActivity;
import com.raltefen.talrizo.tv.module.webview.WebViewActivity;
import com.raltefen.talrizo.tv.module.weex.CommonWeexActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RalteFenNavigator extends BaseModule {

    /**
     * Initializes the settings store, HTTP client, app config and user manager in that order, then
     * starts the timer utility and hooks tokenErrorListener into HttpClient. The listener is
     * assigned during class initialization, so it is already set when this method first runs.
     */
    public static void initCoreModules(Context context) {
        SettingsStore.getInstance().init(context);
        HttpClient.init(context);
        AppConfig.getInstance().init(context);
        UserManager.getInstance().init(context);

        TimerUtil.init();
        HttpClient.addErrorListener(tokenErrorListener);
    }

    /**
     * Core init runs first, before the SDK, video catalog and training managers. The initialized
     * flag is read before it is set, so syncUserStatus runs only on the first call, while the init
     * calls above it run on every call.
     */
    public static void initAllModules(Context context) {
        initCoreModules(context);

        SdkManager.getInstance().init(context);
        VideoCatalog.getInstance().init(context);
        TrainManager.getInstance().init(context);

        if (!initialized) {
            syncUserStatus(context);
        }

        initialized = true;
    }

    /**
     * Fires requests and returns without waiting for any of them. User programs load with no
     * callback, and only for a logged-in user.
     */
    public static void syncUserStatus(final Context context) {
        if (UserManager.getInstance().isLoggedIn()) {
            TrainManager.getInstance().loadUserPrograms(context, null);
        }

        // Stats load only after a successful program list, and the stats notification posts only
        // when the stats also succeed, so listeners hear about it only after both requests have
        // succeeded.
        TrainManager.getInstance().loadPrograms(context, new HttpClient.ResponseCallback<ProgramListResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ProgramListResponse result) {
                if (ResultUtils.isSuccess(result)) {
                    TrainManager.getInstance().loadProgramStats(context, null, new HttpClient.ResponseCallback<ProgramStatsResponse>() {
                        @Override
                        public void onResponse(HttpRequest request, HttpResponse response, ProgramStatsResponse result) {
                            if (ProgramStatsResponse.isSuccess(result)) {
                                NotificationCenter.getInstance().post("NOTIFICATION_TV_PROGRAM_STATS_UPDATE", null);
                            }
                        }
                    });
                }
            }
        });

        // The video catalog load does not wait for the program chain above.
        VideoCatalog.getInstance().load(context, null);
    }

    /**
     * Adverts load only when no exit adverts are cached, whether null or empty. Stats sync and the
     * purchase refresh follow, then the tracked activities are cleared.
     */
    public static void preloadAppData(Context context) {
        List<Advert> adverts = AdvertManager.getInstance().getExitAdverts();
        if (adverts == null || adverts.size() == 0) {
            AdvertManager.getInstance().load(context);
        }
        StatsManager.getInstance().sync();

        PurchaseManager.getInstance().syncPurchases(context, null);
        AppManager.getInstance().clearActivities(new Class[0]);
    }

    public static void startMainActivity(ViewHost viewHost) {
        Intent intent = new Intent(viewHost.getContext(), RalteFenMainActivity.class);
        // CLEAR_TOP: if this activity is already in the task, the activities above it are closed
        // and that instance is brought forward instead of stacking a second copy. setFlags
        // replaces any earlier flags, while the video launchers use addFlags.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewHost.startActivity(intent);
    }

    /**
     * URL goes in web_url and the close flag in close_indicator; startWebView passes false.
     */
    public static void startWebViewWithClose(ViewHost viewHost, String url, boolean indicatorClose) {
        Intent intent = new Intent(viewHost.getContext(), WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("web_url", url);
        intent.putExtra("close_indicator", indicatorClose);
        viewHost.startActivity(intent);
    }

    public static void startWebView(ViewHost viewHost, String url) {
        startWebViewWithClose(viewHost, url, false);
    }

    public static void startWebViewFromBean(Context context, String url, WebOptions options) {
        startWebViewFull(context, url, null, false, false, options);
    }

    /**
     * Uses the same web_url and close_indicator keys as startWebViewWithClose, but starts from a
     * plain Context rather than a ViewHost.
     */
    public static void startWebViewFull(Context context, String url, String picUrl, boolean showShare, boolean closeIndicator, WebOptions options) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("web_url", url);
        intent.putExtra("close_indicator", closeIndicator);
        context.startActivity(intent);
    }

    /**
     * The url argument always ends up in the url extra, because any params entry keyed url is
     * skipped. Example: url B with params {url: A, from: home} gives extras url=B and from=home. A
     * null map adds nothing.
     */
    public static void startWeexActivity(Context context, String url, Map<String, String> params) {
        Intent intent = new Intent(context, CommonWeexActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", url);
        if(params != null){
            for(Map.Entry<String, String> en : params.entrySet()){
                if(!"url".equals(en.getKey())) {
                    intent.putExtra(en.getKey(), en.getValue());
                }
            }
        }
        context.startActivity(intent);
    }

    /**
     * The product travels twice, as JSON in PRODUCT_BEAN and as its id in PRODUCT_ID. Price and
     * VIP deadline are passed as strings.
     */
    public static void startQrPayment(ViewHost viewHost, String price, String vipDeadline, Product product) {
        Intent intent = new Intent(viewHost.getContext(), QrPaymentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PRICE", price);
        intent.putExtra("PRODUCT_BEAN", JsonUtils.toJson(product));
        intent.putExtra("PRODUCT_ID", product.getId());
        intent.putExtra("VIP_DEADLINE", vipDeadline);
        viewHost.startActivity(intent);
    }

    @Deprecated
    public static void startLoginFullScreenDialog(final ViewHost viewHost) {
        // The dialog is built inside a Runnable handed to BackgroundTask.post, so it appears after
        // this method returns. Any exception while building it is swallowed and no dialog shows.
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Dialog dialog = new Dialog(viewHost.getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(Layout.dialog_common_fullscreen);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);

                    // Confirm opens the native login screen and cancel opens the default WeChat
                    // login. Each dismisses the dialog after starting the next screen.
                    dialog.findViewById(Id.confirm_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLoginScreen(viewHost);
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(Id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startWeChatLoginDefault(viewHost);
                            dialog.dismiss();
                        }
                    });

                    // The background image loads only when the layout's dialog_bg view is a
                    // LazyLoadingImageView.
                    View view = dialog.findViewById(Id.dialog_bg);
                    if (view instanceof LazyLoadingImageView) {
                        ((LazyLoadingImageView) view).loadImage("ft-info/tv_yoga_main_bg.jpg", "");
                    }

                    TextView titleView = dialog.findViewById(Id.title);
                    TextView subtitleView = dialog.findViewById(Id.subtitle);
                    // Title, subtitle and button labels are set in code over the shared layout,
                    // and the subtitle is forced visible.
                    titleView.setText("注册登录瑜伽TV账号");
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText("购买会员不丢失，同时下载Acme瑜伽使用账号登录，随时随地观看课程视频");
                    TextView confirmBtn = dialog.findViewById(Id.confirm_btn);
                    TextView cancelBtn = dialog.findViewById(Id.cancel_btn);
                    confirmBtn.setText("登录");
                    cancelBtn.setText("注册");
                    dialog.show();
                } catch (Exception ex) {
                }
            }
        });
    }

    @Deprecated
    public static void startLoginDialog(final ViewHost viewHost) {
        // Same flow as startLoginFullScreenDialog, but with the indicator layout and no background
        // image load.
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Dialog dialog = new Dialog(viewHost.getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(Layout.dialog_common_indicator);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.findViewById(Id.confirm_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLoginScreen(viewHost);
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(Id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startWeChatLoginDefault(viewHost);
                            dialog.dismiss();
                        }
                    });

                    TextView titleView = dialog.findViewById(Id.title);
                    TextView subtitleView = dialog.findViewById(Id.subtitle);
                    titleView.setText("注册登录瑜伽TV账号");
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText("购买会员不丢失，同时下载Acme瑜伽使用账号登录，随时随地观看课程视频");
                    TextView confirmBtn = dialog.findViewById(Id.confirm_btn);
                    TextView cancelBtn = dialog.findViewById(Id.cancel_btn);
                    confirmBtn.setText("登录");
                    cancelBtn.setText("注册");
                    dialog.show();
                } catch (Exception ex) {
                }
            }
        });
    }

    public static void startMemberPaymentDefault(ViewHost viewHost){
        startMemberPayment(viewHost, null);
    }

    /**
     * Prefers a Weex page. That happens when the host is a BaseActivityTV whose web link passes
     * isWebLinkAllowed and carries a non-empty url query parameter. Otherwise, including for any
     * other host type, it falls through to the native member payment screen.
     */
    public static void startMemberPayment(ViewHost viewHost, Map<String, String> extraParams){
        if(viewHost instanceof BaseActivityTV) {
            WebLink webLink = ((BaseActivityTV)viewHost).getWebLink();
            if(((BaseActivityTV)viewHost).isWebLinkAllowed(webLink)) {
                Uri uri = Uri.parse(webLink.getUrl());
                String url = uri.getQueryParameter("url");

                if (!TextUtils.isEmpty(url)) {
                    // Every query parameter except url becomes an extra. extraParams are added
                    // last, so they override link values under the same key. Example: query
                    // url=U&from=a with extraParams {from: b} opens U with from=b.
                    Set<String> params = uri.getQueryParameterNames();
                    Map<String, String> extras = new HashMap<>();
                    for (String s : params) {
                        if (s != null && !s.equals("url")) {
                            // A failure reading one parameter drops only that key; the loop
                            // continues with the rest.
                            try {
                                extras.put(s, uri.getQueryParameter(s));
                            } catch (Exception ex) {
                            }
                        }
                    }
                    if (extraParams != null) {
                        extras.putAll(extraParams);
                    }
                    startWeexActivity(viewHost.getContext(), url, extras);
                    return;
                }
            }
        }

        Intent intent = new Intent(viewHost.getContext(), RalteFenPaymemberActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewHost.startActivity(intent);
    }

    public static void startLogin(ViewHost viewHost) {
        Intent intent = new Intent(viewHost.getContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewHost.startActivity(intent);
    }

    public static void startWeChatLoginDefault(ViewHost viewHost){
        startWeChatLogin(viewHost, -1);
    }

    /**
     * The product id goes in PRODUCT_ID whatever its value. A positive id starts the login for a
     * result under request code 1002. Zero, or the -1 from startWeChatLoginDefault, starts it
     * without one.
     */
    public static void startWeChatLogin(ViewHost viewHost, long productId) {
        Intent intent = new Intent(viewHost.getContext(), WeChatLoginActivity.class);
        intent.putExtra("PRODUCT_ID", productId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(productId > 0){
            viewHost.startActivityForResult(intent, 1002);
        }else {
            viewHost.startActivity(intent);
        }
    }

    /**
     * 进入native登录页
     */
    public static void startLoginScreen(ViewHost viewHost) {
        Intent intent = new Intent(viewHost.getContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewHost.startActivity(intent);

    }

    /**
     * 进入native注册页
     */
    public static void startMobileRegister(ViewHost viewHost) {
        Intent intent = new Intent(viewHost.getContext(), BindMobileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // "activity_flow_type" 1 is shared with startMobileRegisterForResult; startPasswordResetForResult
        // sends 2.
        intent.putExtra("activity_flow_type", 1);
        viewHost.startActivity(intent);
    }

    /**
     * Same flow type as startMobileRegister, but the caller gets the outcome under requestCode.
     */
    public static void startMobileRegisterForResult(ViewHost viewHost, int requestCode) {
        Intent intent = new Intent(viewHost.getContext(), BindMobileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("activity_flow_type", 1);
        viewHost.startActivityForResult(intent, requestCode);
    }
    /**
     * The forgotten-password flow: differs from startMobileRegisterForResult only in flow type 2.
     */
    public static void startPasswordResetForResult(ViewHost viewHost, int requestCode) {
        Intent intent = new Intent(viewHost.getContext(), BindMobileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("activity_flow_type", 2);
        viewHost.startActivityForResult(intent, requestCode);
    }

    public final static void startProgramDetail(ViewHost viewHost, int programId) {
        Intent intent = new Intent(viewHost.getContext(), RalteFenProgramDetailActivity.class);
        intent.putExtra("KEY_I_PROGRAM_ID", programId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewHost.startActivity(intent);
    }

    /**
     * KEY_B_FREE_PROGRAM is always true here, so the preview screen is flagged free for every
     * program id.
     */
    public final static void startProgramPreview(ViewHost viewHost, int programId) {
        Intent intent = new Intent(viewHost.getContext(), RalteFenProgramPreviewActivity.class);
        intent.putExtra("KEY_I_PROGRAM_ID", programId);
        intent.putExtra("KEY_B_FREE_PROGRAM", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewHost.startActivity(intent);
    }

    public final static void startProgramDetailDefault(ViewHost viewHost, int programId) {
        startProgramDetailWithUri(viewHost, programId, null);
    }

    /**
     * Builds the same intent as startProgramDetail and attaches uri as intent data only when it is
     * non-null; startProgramDetailDefault passes null.
     */
    public final static void startProgramDetailWithUri(ViewHost viewHost, int programId, Uri uri) {
        Intent intent = new Intent(viewHost.getContext(), RalteFenProgramDetailActivity.class);
        intent.putExtra("KEY_I_PROGRAM_ID", programId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (uri != null) {
            intent.setData(uri);
        }
        viewHost.startActivity(intent);
    }

    public final static void startProgramDescInfo(ViewHost viewHost, String title, String desc) {
        Intent intent = new Intent(viewHost.getContext(), RalteFenProgramDescInfoActivity.class);
        intent.putExtra("KEY_S_PROGRAM_TITLE", title);
        intent.putExtra("KEY_S_PROGRAM_DESC", desc);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewHost.startActivity(intent);
    }

    public final static void startProfile(ViewHost viewHost) {
        Intent intent = new Intent(viewHost.getContext(), ProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewHost.startActivity(intent);
    }

    public final static void startVideoPlayerPreview(ViewHost viewHost, String videoUrl, boolean previewMode) {
        startVideoPlayer(viewHost, videoUrl, previewMode, false);
    }
    /**
     * SDK setup uses the host's application context, and any failure there is ignored so the
     * player still opens. NO_HISTORY keeps the player off the back stack once the user leaves it.
     * KEY_HIDE_REPORT copies previewMode, so preview playback also carries the hide-report flag.
     */
    public final static void startVideoPlayer(ViewHost viewHost, String videoUrl, boolean previewMode, boolean gotoPay) {
        try {
            initVideoSdk(viewHost.getApplicationContext());
        } catch (Exception ex) {
        }
        Intent intent = new Intent(viewHost.getContext(), VideoPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("KEY_B_VIDEO_PREVIEW", previewMode);
        intent.putExtra("KEY_B_GOTO_PAYMENT", gotoPay);
        intent.putExtra("KEY_HIDE_REPORT", previewMode);

        // The video URL travels as the intent's data URI, not as an extra.
        Uri data = Uri.parse(videoUrl);
        intent.setData(data);
        viewHost.startActivity(intent);
    }

    /**
     * Identifies the video by program id and daily id instead of a URL.
     */
    public final static void startVideoPlayerForDaily(ViewHost viewHost, ProgramDaily programDaily) {
        //start video player
        try {
            initVideoSdk(viewHost.getApplicationContext());
        } catch (Exception ex) {
        }
        Intent intent = new Intent(viewHost.getContext(), VideoPlayerActivity.class);
        intent.putExtra("KEY_I_PROGRAM_ID", programDaily.getProgramId());
        intent.putExtra("KEY_I_DAILY_ID", programDaily.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        viewHost.startActivity(intent);
    }

    /**
     * Same as startVideoPlayerForDaily, plus the PayContext serialized as JSON. The SDK is set up
     * here with AppManager's app context rather than the host's.
     */
    public final static void startVideoPlayerWithPay(ViewHost viewHost, ProgramDaily programDaily, PayContext payContext) {
        try {
            initVideoSdk(AppManager.getInstance().getAppContext());
        } catch (Exception ex) {
        }
        Intent intent = new Intent(viewHost.getContext(), VideoPlayerActivity.class);
        intent.putExtra("KEY_I_PROGRAM_ID", programDaily.getProgramId());
        intent.putExtra("KEY_I_DAILY_ID", programDaily.getId());
        intent.putExtra("KEY_O_PAY_CONTEXT", JsonUtils.toJson(payContext));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        viewHost.startActivity(intent);
    }

    /**
     * A null videoInfo launches nothing, so the caller gets no result for requestCode. Otherwise
     * the whole VideoInfo goes as JSON in KEY_O_VIDEO_BEAN.
     */
    public static void startVideoPlayerForResult(ViewHost viewHost, VideoInfo videoInfo, int requestCode){
        if(videoInfo != null) {
            try {
                initVideoSdk(viewHost.getApplicationContext());
            } catch (Exception ex) {
            }
            Intent intent = new Intent(viewHost.getContext(), VideoPlayerActivity.class);
            intent.putExtra("KEY_O_VIDEO_BEAN", JsonUtils.toJson(videoInfo));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            viewHost.startActivityForResult(intent, requestCode);
        }
    }

    public final static void exitApp(ViewHost viewHost) {
        List<Advert> adverts = AdvertManager.getInstance().getExitAdverts();

        Advert advert = null;
        // The scan stops at the first advert whose URL is non-blank after trimming; a null or
        // all-space URL is skipped. Example: URLs " " then A pick A.
        if(adverts != null && adverts.size() > 0){
            for(Advert a : adverts){
                if(a.getUrl() != null && a.getUrl().trim().length() > 0){
                    advert = a;
                    break;
                }
            }
        }

        // The chosen URL opens in the regular web view when web exit is enabled, else in the exit
        // web view. Either way the method returns without finishing the current activity.
        if(advert != null){
            if(AppConfig.getInstance().isWebExitEnabled()){
                startWebView(viewHost, advert.getUrl());
            }else {
                startExitWebView(viewHost, advert.getUrl());
            }
            return;
        }

        // With no usable advert, the native exit screen opens and the host's activity goes to
        // finishActivity.
        Intent intent = new Intent(viewHost.getContext(), ExitAppActivity.class);
        viewHost.startActivity(intent);
        finishActivity(viewHost.getActivity());
    }

    public final static void startExitWebView(ViewHost viewHost, String url) {
        Intent intent = new Intent(viewHost.getContext(), ExitAppWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("web_url", url);
        viewHost.startActivity(intent);
    }

    public final static void startPayProgram(ViewHost viewHost, final int programID, final Program program, final Product product) {
        Intent intent = new Intent(viewHost.getContext(), RalteFenPayProgramActivity.class);
        // Program and product go as JSON, with the program id passed separately in K_I_PROGRAMID.
        intent.putExtra("K_O_PROGRAMBEAN", JsonUtils.toJson(program));
        intent.putExtra("K_O_PRODUCTBEAN", JsonUtils.toJson(product));
        intent.putExtra("K_I_PROGRAMID", programID);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewHost.startActivity(intent);
    }

    public final static void showCustomerServiceDialog(final Context context) {
                // Unlike the deprecated login dialogs, this one is built and shown on the calling
                // thread. Any exception leaves it unshown.
                try {
                    final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(Layout.dialog_customer_service);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);

                    View view = dialog.findViewById(Id.dialog_bg);
                    if(view instanceof LazyLoadingImageView){
                        ((LazyLoadingImageView)view).loadImage("ft-info/tv_raltefen_login_bg.jpg", "");
                    }

                    ImageView qrImg = dialog.findViewById(Id.qr_image);

                    // A cancel, from the back key or a touch outside, dismisses the dialog.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });

                    // Starts from the configured customer-service URL, or from the built-in
                    // default ending in '?' when that is empty. It then appends c (channel), id
                    // (user id, only when logged in) and v (version name), and prj (project name)
                    // is added when the QR is made. Example: channel X, logged out, version V and
                    // project P give c=X&v=V&prj=P after the prefix.
                    String prefix = AppConfig.getInstance().getCustomerServiceUrl();
                    if(TextUtils.isEmpty(prefix)) {
                        prefix = "http://acme.example/tv/custom.html?";
                    }
                    prefix += "c=" + AppManager.getInstance().getChannel();
                    if(UserManager.getInstance().isLoggedIn()){
                        prefix += "&id=" + UserManager.getInstance().getUserId();
                    }
                    prefix += "&v=" + AppManager.getInstance().getVersionName();

                    // The QR bitmap's size comes from the 250dp dimension resource converted to
                    // pixels.
                    qrImg.setImageBitmap(QrCodeUtils.createQrCode(prefix + "&prj=" + AppManager.getInstance().getProjectName(), ViewUtils.getDimenPixelSize(context, DimenRes._250dp)));

                    dialog.show();
                } catch (Exception ex) {
                }
    }

    // Clears the session and notifies the top activity when a response reports an invalid token.
    private static
    final HttpClient.ErrorListener tokenErrorListener = new HttpClient.ErrorListener() {

        @Override
        public boolean onError(HttpRequest request, HttpResponse response) {
            try {
                if (!(request instanceof SessionFreeRequest) && !(request instanceof NoAuthRequest)) {
                    if (!response.hasBody()) {
                        return false;
                    }
                    ResultUtils bean = JsonUtils.fromJson(response.getBody(), ResultUtils.class);
                    if (ResultUtils.isTokenInvalid(bean)) {
                        final Activity activity = AppManager.getInstance().getTopActivity();
                        // The session is cleared and the activity notified only when the top
                        // activity exists, is not finishing and is a ViewHost.
                        if (activity != null && !activity.isFinishing() && (activity instanceof ViewHost)) {
                            clearUserSession(AppManager.getInstance().getAppContext());
                            // onTokenInvalid runs later through BackgroundTask.post, after the
                            // session is already cleared. Any exception it throws is swallowed.
                            BackgroundTask.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((BaseActivity) activity).onTokenInvalid();
                                    } catch (Exception ex) {
                                    }
                                }
                            });

                        }
                        return true;
                    }
                    return false;
                }
                return false;
            } catch (Throwable th) {
                return false;
            }
        }
    };
}
