/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.widget.ImageView;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXImageQuality;

public class WXImage extends WXComponent<ImageView> {

    public WXImage(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    public WXImage(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected ImageView initComponentHostView(Context context) {
        return new ImageView(context);
    }

    /** Loads the image through the registered image adapter. */
    @WXComponentProp(name = "src")
    public void setSrc(String src) {
        getHostView().setTag(src);
        if (WXSDKEngine.getIWXImgLoaderAdapter() != null) {
            // Always AUTO quality and a null strategy here; Weex takes the quality from the
            // component's attributes and passes an image strategy.
            WXSDKEngine.getIWXImgLoaderAdapter().setImage(src, getHostView(), WXImageQuality.AUTO, null);
        }
    }
}
