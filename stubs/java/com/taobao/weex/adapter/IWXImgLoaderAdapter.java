/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex.adapter;

import android.widget.ImageView;

import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

public interface IWXImgLoaderAdapter {
    void setImage(String url, ImageView view, WXImageQuality quality, WXImageStrategy strategy);
}
