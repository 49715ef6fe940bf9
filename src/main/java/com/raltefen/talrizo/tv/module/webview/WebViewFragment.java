/*
 * Embeds a web page in a TV fragment and turns links tapped in it into app navigation, including
 * starting a training program by its id. initView sets up the WebView, its JS bridge and
 * interceptor, and loads the "web_url" argument. Each intercepted url is kept in pendingUrl and
 * passed to handleUrl, which tries SchemeRouter first and otherwise parses a program id, requests
 * member info and then opens the matching online program. A logged-out user gets the login screen
 * instead, and the first login notification replays pendingUrl once.
 */
package com.raltefen.talrizo.tv.module.webview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talrizo.core.app.BaseActivity;
import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.app.ViewHost;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bean.response.ProductListResponse;
import com.talrizo.core.train.TrainManager;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.util.WebViewUtil;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.SchemeRouter;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.app.TvBaseFragment;

import java.util.List;

public class WebViewFragment extends TvBaseFragment implements NotificationCenter.Listener {

    private WebView webView;

    private String webUrl;

    /**
     * The last url the page tried to open; kept so it can be handled again after a login.
     */
    private String pendingUrl;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    protected void onEvent(BaseFragment fragment) {

    }

    @Override
    protected void initView(final Bundle savedInstanceState) {

        // The login observer is registered before any url can be intercepted, so a login started
        // from handleUrl is heard.
        webView = (WebView) findView(AppResources.Id.webview);
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_LOGIN");
        WebViewUtil.setup(this,
                webView,
                new WebViewJsBridge(this, webView),
                new WebViewUtil.UrlInterceptor() {
                    @Override
                    public boolean interceptUrl(ViewHost from, final String url) {
                        // Stored before handling so that the replay after login uses this url.
                        pendingUrl = url;
                        handleUrl(url);
                        return true;
                    }
                },
                new WebViewUtil.WebViewConfigurator() {
                    @Override
                    public void configure(WebView webView) {
                        // Script-opened windows are allowed unless the arguments set
                        // "KEY_B_JS_CAN_OPEN_WINDOW" to false.
                        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(savedInstanceState.getBoolean("KEY_B_JS_CAN_OPEN_WINDOW", true));
                    }
                }).setFullScreenCallback(new WebViewUtil.FullScreenCallback() {
            @Override
            public void onEnterFullScreen() {

            }

            @Override
            public void onExitFullScreen() {

            }

            @Override
            public ViewGroup getFullScreenContainer() {
                return (ViewGroup) findView(AppResources.Id.customContentView);
            }
        });

        // The bundle passed in holds the fragment arguments; with no "web_url" the WebView stays
        // empty until a page is loaded some other way.
        Bundle extras = savedInstanceState;
        webUrl = extras.getString("web_url");
        if (!TextUtils.isEmpty(webUrl)) {
            webView.loadUrl(webUrl);
        }
    }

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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters here as well, for the case where no login notification arrived to do it
        // earlier.
        NotificationCenter.getInstance().removeObserver(this);
    }

    private void loadAndOpenItem(final long itemId) {

        // openItem runs in this callback whatever the response holds, even a failed one, so the
        // program lookup always follows the member info request.
        requestMemberInfo(new HttpClient.ResponseCallback<ProductListResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, final ProductListResponse resultBean) {
                openItem(itemId);
            }
        });

    }

    private void openItem(final long itemId) {
        // A null or empty list, or an id with no match, ends the call with no message.
        List<Program> programs = TrainManager.getInstance().getOnlinePrograms();

        if (programs != null && programs.size() > 0) {
            Program item = null;
            // Linear search for the first program whose id equals itemId; for example, a url whose
            // parsed id is 42 opens only a program whose getId() is 42.
            for (Program p : programs) {
                if (p.getId() == itemId) {
                    item = p;
                    break;
                }
            }
            if (item != null) {
                // A logged-out user is sent to login; when NOTIFICATION_LOGIN arrives,
                // onNotification calls handleUrl with pendingUrl, which runs this lookup again.
                if (!UserManager.getInstance().isLoggedIn()) {
                    RalteFenNavigator.startLogin(getHostActivity());
                } else {
                    // prepareProgram runs before the posted task that starts playback.
                    prepareProgram();
                    final Program program = item;
                    BackgroundTask.post(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivityTV) getActivity()).getFromInfo().setFromType(1);

                            // Playback goes through the current payment channel, which receives
                            // both the id and the program object.
                            PaymentChannelManager.getInstance().getPaymentChannel().playProgram((BaseActivity) getActivity(), program.getId(), program);
                        }
                    });
                }
            }
        }
    }

    // Lets the router handle the url; otherwise opens the program whose id the url carries
    private void handleUrl(String url) {
        // A url the router accepts stops here; otherwise only a non-empty id from parseId leads on
        // to the program path.
        boolean result = SchemeRouter.route((BaseActivityTV) getActivity(), url, null);
        if (!result) {
            String programId = SchemeRouter.parseId(url);
            if (!TextUtils.isEmpty(programId)) {
                loadAndOpenItem(Long.parseLong(programId));
            }
        }
    }

    @Override
    public void onNotification(String name, Object info) {
        // Only the login notification is acted on; the listener removes itself first, so a later
        // login does not replay an old url.
        if ("NOTIFICATION_LOGIN".equals(name)) {
            NotificationCenter.getInstance().removeObserver(this);
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    // The posted task reads pendingUrl when it runs, so it uses the last url
                    // intercepted by then.
                    handleUrl(pendingUrl);
                }
            });
        }
    }
}
