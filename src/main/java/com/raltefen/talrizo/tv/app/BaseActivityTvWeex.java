/*
 * Hosts one Weex page inside a screen. initContent sets the layout, creates a WXSDKInstance and
 * registers as its render listener, then hands the Intent extras to the subclass's initPage. When
 * Weex reports the page's root view, that view replaces whatever weexRoot held. Pause and destroy
 * reach the instance through the screen's lifecycle, while resume only reaches it when the
 * subclass calls resumeWeex.
 */
package com.raltefen.talrizo.tv.app;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.raltefen.talrizo.tv.R;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.talrizo.weex.WeexManager;

/**
 * A screen that shows one Weex page. Its subclass sets the page up in initPage, from the
 * Intent's extras; the page hears of resume and pause.
 */
public abstract class BaseActivityTvWeex extends BaseActivityTV implements IWXRenderListener {

    private WXSDKInstance weexInstance;

    @Override
    protected void initContent(Bundle extras) {
        // The layout is set first so that weexRoot exists when onViewCreated adds the page.
        setContentView(R.layout.weex_root);
        WeexManager.init();
        weexInstance = new WXSDKInstance(this);
        // The listener is registered before initPage, so a render started there reports its view
        // to this screen.
        weexInstance.registerRenderListener(this);
        initPage(extras);
    }

    protected abstract void initPage(Bundle extras);

    public void loadUrl(String url) {
        // Needs initContent to have run, since weexInstance is created there. The package name is
        // passed as the page name.
        weexInstance.renderByUrl(getPackageName(), url, null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    public void resumeWeex() {
        // Not called from onResume, so the page only hears of a resume when the subclass calls
        // this.
        weexInstance.onActivityResume();
        weexInstance.fireGlobalEventCallback("resume", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        weexInstance.onActivityPause();
        weexInstance.fireGlobalEventCallback("pause", null);
    }

    @Override
    protected void onDestroy() {
        weexInstance.onActivityDestroy();
        weexInstance.destroy();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        FrameLayout root = (FrameLayout) findViewById(R.id.weexRoot);
        // Clearing first means a re-render replaces the old page instead of stacking on top of it.
        root.removeAllViews();
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    /**
     * Render errors are dropped without any notice to the user or the subclass.
     */
    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
    }
}
