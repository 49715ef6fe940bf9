/*
 * Adapts the shared WebViewUtil.JSBridge for these web screens; the navigation, title and action
 * methods are overridden with empty bodies, so they have no effect here.
 */
package com.raltefen.talrizo.tv.module.webview;

import android.webkit.WebView;

import com.talrizo.core.app.ViewHost;
import com.talrizo.core.util.WebViewUtil;

public class WebViewJsBridge extends WebViewUtil.JSBridge {
    public WebViewJsBridge(ViewHost viewHost, WebView webView) {
        super(viewHost, webView);
    }

    @Override
    public void popToRoot() {

    }

    @Override
    public void popAllWebView() {

    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void handleAction(String url) {

    }

}
