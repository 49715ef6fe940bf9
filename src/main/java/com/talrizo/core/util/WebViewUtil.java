/*
 * Wires up a WebView for the app. setup enables JavaScript and DOM storage, exposes an optional
 * JSBridge to page scripts, and sends navigations to an optional UrlInterceptor. It then installs
 * a Setup chrome client and runs the configurator last. The returned Setup moves a page's
 * full-screen video view into a container supplied by a FullScreenCallback, and removes it again
 * when full screen ends. pauseWebView and resumeWebView pass lifecycle calls to the view and do
 * nothing for null.
 */
package com.talrizo.core.util;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrizo.core.app.ViewHost;

/**
 * Sets up the app's web views: JavaScript and the app's bridge, links handed to an interceptor,
 * and full-screen video shown in a container of the page's screen.
 */
public class WebViewUtil {

    /** The object that a page's JavaScript reaches as "AppBridge". */
    public static abstract class JSBridge {
        /**
         * The screen and the view that the bridge acts on, fixed at construction for subclasses to
         * use in their implementations.
         */
        protected final ViewHost viewHost;
        protected final WebView webView;

        public JSBridge(ViewHost viewHost, WebView webView) {
            this.viewHost = viewHost;
            this.webView = webView;
        }

        public abstract void popToRoot();

        public abstract void popAllWebView();

        public abstract void setTitle(String title);

        public abstract void handleAction(String url);
    }

    /** Takes a link that the page opens; true when it was handled and the page stays. */
    public interface UrlInterceptor {
        boolean interceptUrl(ViewHost from, String url);
    }

    /**
     * The last hook in setup, called after all the defaults are set, so anything it sets replaces
     * them.
     */
    public interface WebViewConfigurator {
        void configure(WebView webView);
    }

    /**
     * Supplies the container that takes the full-screen view; the container is made VISIBLE on
     * entry and GONE on exit.
     */
    public interface FullScreenCallback {
        void onEnterFullScreen();

        void onExitFullScreen();

        ViewGroup getFullScreenContainer();
    }

    /** The set-up of one web view, to add a full-screen callback to. */
    public static class Setup extends WebChromeClient {
        private FullScreenCallback fullScreenCallback;
        /**
         * The view now shown full screen, or null; onHideCustomView acts only while this is set.
         */
        private View fullScreenView;

        public Setup setFullScreenCallback(FullScreenCallback callback) {
            this.fullScreenCallback = callback;
            return this;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Without a callback or a container the request is ignored: the page keeps its inline
            // view, and the given CustomViewCallback is never called.
            if (fullScreenCallback != null && fullScreenCallback.getFullScreenContainer() != null) {
                fullScreenView = view;
                ViewGroup container = fullScreenCallback.getFullScreenContainer();
                container.addView(view);
                container.setVisibility(View.VISIBLE);
                fullScreenCallback.onEnterFullScreen();
            }
        }

        @Override
        public void onHideCustomView() {
            // Checking fullScreenView makes a hide without an earlier show, or a second hide, do
            // nothing.
            if (fullScreenCallback != null && fullScreenView != null) {
                // Assumes the callback returns the same container it returned when the view was
                // shown.
                ViewGroup container = fullScreenCallback.getFullScreenContainer();
                container.removeView(fullScreenView);
                container.setVisibility(View.GONE);
                fullScreenView = null;
                fullScreenCallback.onExitFullScreen();
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public static Setup setup(final ViewHost host, WebView webView, JSBridge bridge, final UrlInterceptor interceptor, WebViewConfigurator configurator) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (bridge != null) {
            // Page scripts reach the bridge under the name AppBridge.
            webView.addJavascriptInterface(bridge, "AppBridge");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself. Without an interceptor, or
                // when it returns false, every link loads in place.
                return interceptor != null && interceptor.interceptUrl(host, url);
            }

        });
        Setup setup = new Setup();
        // Installed before the configurator runs, so a configurator that sets its own chrome
        // client replaces this Setup, and the returned Setup then gets no full-screen calls.
        webView.setWebChromeClient(setup);
        if (configurator != null) {
            configurator.configure(webView);
        }
        return setup;
    }

    public static void pauseWebView(WebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }

    public static void resumeWebView(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }
}
