/*
 * A Weex image component that can take focus and switch between two sources: src normally, and
 * srcFocus while FocusUtils finds focus in its hierarchy. Both setters store their url, refresh
 * the displayed image through updateImage, and hand the url to the image loader. The focus
 * listener repeats the same choice on every focus change, so the picture swaps when focus arrives
 * or leaves, including focus state forwarded by a parent div.
 */
package com.talrizo.weex.ui;

import android.widget.ImageView;

import com.talrizo.weex.R;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.annotation.Component;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXImageQuality;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXImage;
import com.taobao.weex.ui.component.WXVContainer;

@Component(lazyload = false)
public class WXImageFocus extends WXImage implements FocusProps {

    public WXImageFocus(WXSDKInstance instance, WXDomObject node, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, node, parent, instanceId, isLazy);
    }

    public WXImageFocus(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    /**
     * The plain url as last set through the src prop; updateImage falls back to it whenever
     * srcFocus is null or no focus is found.
     */
    String src = null;
    String srcFocus = null;

    @WXComponentProp(name = "src")
    @Override
    public void setSrc(String src) {
        this.src = src;
        updateImage();
        cacheImage(src);
    }

    @WXComponentProp(name = "srcFocus")
    public void setSrcFocus(String srcFocus) {
        // A null or blank srcFocus falls back to the src current at that moment; a src set later
        // does not update it. Until this prop arrives a focused image shows src.
        if(srcFocus == null || srcFocus.trim().length() == 0) {
            srcFocus = src;
        }
        this.srcFocus = srcFocus;
        updateImage();
        cacheImage(srcFocus);
    }

    private void updateImage() {
        // For example, with src "a" and srcFocus "b", focus found in the hierarchy gives "b";
        // without focus, or before any srcFocus prop arrives, the result is "a".
        super.setSrc(FocusUtils.hasFocusInHierarchy(this) && srcFocus != null ? srcFocus : src);
        super.setOpacity(0.99f);

    }

    /**
     * Passes the url to the registered image loader adapter with no target view, quality AUTO and
     * null for the remaining argument; without an adapter, nothing happens.
     */
    private void cacheImage(String url) {
        final IWXImgLoaderAdapter iwxImgLoaderAdapter = WXSDKEngine.getIWXImgLoaderAdapter();
        if (iwxImgLoaderAdapter != null) {
            iwxImgLoaderAdapter.setImage(url, null, WXImageQuality.AUTO, null);
        }
    }


    @Override
    protected boolean isRippleEnabled() {
        return false;
    }

    @Override
    protected void onHostViewInitialized(ImageView host) {
        super.onHostViewInitialized(host);
        host.setFocusable(true);
        host.setFocusableInTouchMode(true);
        host.setBackgroundResource(R.drawable.weex_focus_bg);
        addFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(boolean hasFocus) {
                // Both the pseudo class and the chosen picture follow
                // FocusUtils.hasFocusInHierarchy rather than the callback argument.
                setPseudoClassStatus(":focus", FocusUtils.hasFocusInHierarchy(WXImageFocus.this));
                WXImageFocus.this.updateImage();
            }
        });
    }

    @Override
    public void setPseudoClassStatus(String pseudo, boolean condition) {
        super.setPseudoClassStatus(pseudo, condition);
    }

    @Override
    @WXComponentProp(name = "focusable")
    public void setFocusable(String focusable) {
        FocusUtils.applyFocusable(this, focusable);
    }


    @Override
    @WXComponentProp(name = "autoFocus")
    public void setAutoFocus(String autoFocus) {
        FocusUtils.applyAutoFocus(this, autoFocus);
    }

    @Override
    @WXComponentProp(name = "duplicateParentState")
    public void setDuplicateParentState(String duplicateParentState) {
        FocusUtils.applyDuplicateParentState(this, duplicateParentState);
    }
    @Override
    @WXComponentProp(name = "nextFocusUp")
    public void setNextFocusUp(String nextFocusUp) {
        FocusUtils.applyNextFocusUp(this, nextFocusUp);
    }

    @Override
    @WXComponentProp(name="nextFocusDown")
    public void setNextFocusDown(String nextFocusDown) {
        FocusUtils.applyNextFocusDown(this, nextFocusDown);
    }

    @Override
    @WXComponentProp(name="nextFocusLeft")
    public void setNextFocusLeft(String nextFocusLeft) {
        FocusUtils.applyNextFocusLeft(this, nextFocusLeft);
    }

    @Override
    @WXComponentProp(name="nextFocusRight")
    public void setNextFocusRight(String nextFocusRight) {
        FocusUtils.applyNextFocusRight(this, nextFocusRight);
    }

}
