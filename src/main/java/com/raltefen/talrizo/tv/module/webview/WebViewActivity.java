/*
 * Hosts a full-screen web page whose address comes either from the launch extras or from a deep
 * link. initContent sets up the WebView with a JS bridge and a url interceptor, then resolves
 * webUrl in order: the "web_url" extra, else the link's "url" query parameter when its host
 * matches the app server, else, for one specific scheme and host, an activity page fetched from
 * the server once the payment channel is initialised. If no address results, the activity
 * finishes. The WebView is paused and resumed along with the activity.
 */
package com.raltefen.talrizo.tv.module.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.ViewHost;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.bean.response.ActivityUrlResult;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.manager.activity.ActivityUrlManager;
import com.talrizo.core.util.WebViewUtil;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.SchemeRouter;

public class WebViewActivity extends BaseActivityTV {

    private WebView webView;
    private String webUrl;

    @Override
    protected void onInitData(BaseFragment fragment) {
    }

    @Override
    protected void initContent(final Bundle savedInstanceState) {
        setContentView(getLayoutId());
        webView = (WebView) findViewById(AppResources.Id.webview);
        WebViewUtil.setup(this,
                webView,
                new WebViewJsBridge(this, webView),
                new WebViewUtil.UrlInterceptor() {
                    @Override
                    public boolean interceptUrl(ViewHost from, final String url) {
                        SchemeRouter.route((BaseActivityTV) getHostActivity(), url, null);
                        return true;
                    }
                },
                null).setFullScreenCallback(new WebViewUtil.FullScreenCallback() {
            // Entering and exiting full screen need no work here; only the container for
            // full-screen content is supplied.
            @Override
            public void onEnterFullScreen() {

            }

            @Override
            public void onExitFullScreen() {

            }

            @Override
            public ViewGroup getFullScreenContainer() {
                return (ViewGroup) findViewById(AppResources.Id.customContentView);
            }
        });
        // The bundle passed in is read as the launch extras; "close_indicator" defaults to false,
        // which keeps the indicator hidden.
        Bundle extras = savedInstanceState;
        boolean closeIndicator = extras.getBoolean("close_indicator", false);
        findViewById(AppResources.Id.close_indicator).setVisibility(closeIndicator ? View.VISIBLE : View.GONE);
        webUrl = extras.getString("web_url");
        boolean isActivity = false;
        // The link is consulted only when no "web_url" extra was given.
        if (TextUtils.isEmpty(webUrl)) {
            Intent intent = this.getIntent();
            Uri uri = intent.getData();
            // A link's page loads only from the app's own server.
            String page = uri != null ? uri.getQueryParameter("url") : null;
            // A link whose url points to another host leaves webUrl empty, so unless the activity
            // branch below applies, the activity finishes.
            if (page != null && TextUtils.equals(Uri.parse(HttpClient.getBaseUrl()).getHost(), Uri.parse(page).getHost())) {
                webUrl = page;
            }

            // A link with scheme "osyg" and host "com.osyg.tv" marks the activity-page case; the
            // payment channel is initialised before the activity url request that follows.
            if (uri != null && "osyg".equals(uri.getScheme()) && "com.osyg.tv".equals(uri.getHost())) {
                isActivity = true;
                PaymentChannelManager.getInstance().getPaymentChannel().init();
            }
        }

        if (isActivity) {
            showLoading();
            boolean useJsdx = PaymentChannelManager.getInstance().isJsdxChannel();
            ActivityUrlManager.getInstance().requestActivityUrl(WebViewActivity.this, useJsdx, new HttpClient.ResponseCallback<ActivityUrlResult>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, final ActivityUrlResult resultBean) {
                    hideLoading();
                    if (ResultUtils.isSuccess(resultBean)) {
                        BackgroundTask.post(new Runnable() {
                            @Override
                            public void run() {
                                // The url is read from ActivityUrlManager's stored activity info,
                                // not from resultBean, so this relies on the manager holding that
                                // info by the time the posted task runs.
                                webUrl = ActivityUrlManager.getInstance().getActivityInfo().getActivityUrl();
                                webView.loadUrl(webUrl);
                            }
                        });
                    } else {
                        // On failure the loading indicator is already hidden and the WebView stays
                        // without a page.
                        showResponseError(resultBean);
                    }
                }
            });
        } else {
            if (TextUtils.isEmpty(webUrl)) {
                finish();
            } else {
                webView.loadUrl(webUrl);
            }
        }
    }

    /**
     * Overridable so a subclass can supply its own layout, as long as it keeps the ids that
     * initContent looks up.
     */
    protected int getLayoutId(){
        return AppResources.Layout.activity_webview;
    }

    @Override
    public void onPause() {
        super.onPause();
        WebViewUtil.pauseWebView(webView);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebViewUtil.resumeWebView(webView);
        refreshData();
    }

    @Override
    protected void onDestroy() {
        View rootView = findViewById(AppResources.Id.rootView);
        unbindDrawables(rootView);
        super.onDestroy();
    }
}
