/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {

    private static final Map<String, Class<? extends WXComponent>> components = new HashMap<String, Class<? extends WXComponent>>();
    private static IWXImgLoaderAdapter imgLoaderAdapter;

    public static void initialize(Application application, IWXImgLoaderAdapter imageAdapter) {
        WXEnvironment.sApplication = application;
        imgLoaderAdapter = imageAdapter;
        // Set at once here, whereas the real SDK sets it only after its JavaScript framework has
        // finished loading on its own thread.
        WXEnvironment.JsFrameworkInit = true;
    }

    public static void registerComponent(String type, Class<? extends WXComponent> clazz) {
        components.put(type, clazz);
    }

    public static Class<? extends WXComponent> getComponentClass(String type) {
        return components.get(type);
    }

    public static IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return imgLoaderAdapter;
    }
}
