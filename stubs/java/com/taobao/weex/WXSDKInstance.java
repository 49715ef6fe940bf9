/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.taobao.weex.common.WXRenderStrategy;

import java.util.Map;

/**
 * One page. Rendering makes a plain view that names the page's URL and hands it to the render
 * listener, as the SDK hands over the page's root view.
 */
public class WXSDKInstance {

    private final Context context;
    private IWXRenderListener listener;
    private String bundleUrl;
    private boolean destroyed;
    private String lastGlobalEvent;
    private boolean resumed;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        this.listener = listener;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public void renderByUrl(String pageName, final String url, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        bundleUrl = url;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                TextView page = new TextView(context);
                page.setText(url);
                page.setTag(url);
                listener.onViewCreated(WXSDKInstance.this, page);
                listener.onRenderSuccess(WXSDKInstance.this, 0, 0);
            }
        });
    }

    /**
     * This only records the event name, and params are ignored; the real SDK delivers the event
     * and its params to the page's JavaScript.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        lastGlobalEvent = eventName;
    }

    public String getLastGlobalEvent() {
        return lastGlobalEvent;
    }

    public boolean isResumed() {
        return resumed;
    }

    public void onActivityResume() {
        resumed = true;
    }

    public void onActivityPause() {
        resumed = false;
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        destroyed = true;
    }

    public void destroy() {
        destroyed = true;
    }
}
