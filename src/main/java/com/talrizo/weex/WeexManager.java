/*
 * Starts the Weex SDK for the app process and keeps a process-wide WeexParamsProvider. init starts
 * the engine with an image adapter, which downloads bitmaps with TaskRunner and hands each one to
 * its view through BackgroundTask.post. init then registers focus-aware classes for the div, image
 * and text tags. The params provider is a plain static field that other code sets and reads.
 */
package com.talrizo.weex;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.raltefen.talrizo.tv.app.WeexParamsProvider;
import com.talrizo.core.app.AppManager;
import com.talrizo.core.concurrent.TaskRunner;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.weex.ui.WXDivFocus;
import com.talrizo.weex.ui.WXImageFocus;
import com.talrizo.weex.ui.WXTextFocus;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import java.io.InputStream;
import java.net.URL;

/**
 * Starts the Weex engine with an image loader, registers the app's focusable components, and
 * holds the provider of the params that the pages read.
 */
public class WeexManager {

    /**
     * An eagerly created singleton; every member that holds data is static, so the instance itself
     * carries no state.
     */
    private static final WeexManager instance = new WeexManager();
    private static WeexParamsProvider paramsProvider;

    public static WeexManager getInstance() {
        return instance;
    }

    /** Loads a page's images off the main thread into their views. */
    static class ImageAdapter implements IWXImgLoaderAdapter {
        @Override
        public void setImage(final String url, final ImageView view, WXImageQuality quality, WXImageStrategy strategy) {
            // Null views and empty URLs are skipped, leaving whatever image the view already
            // shows.
            if (view == null || url == null || url.isEmpty()) {
                return;
            }
            TaskRunner.runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream in = new URL(url).openStream();
                        // decodeStream returns null for data it can't decode, and that null is
                        // still set on the view.
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        BackgroundTask.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /** Starts the engine once and registers the components. */
    public static synchronized void init() {
        Application application = AppManager.getInstance().getApplication();
        // An engine already bound to this Application means init has already run, so it returns
        // before initializing or registering a second time.
        if (WXEnvironment.getApplication() == application) {
            return;
        }
        WXSDKEngine.initialize(application, new ImageAdapter());
        // Registered after initialize, under the stock tag names, so page markup gets the
        // focusable classes without any change.
        WXSDKEngine.registerComponent("div", WXDivFocus.class);
        WXSDKEngine.registerComponent("image", WXImageFocus.class);
        WXSDKEngine.registerComponent("text", WXTextFocus.class);
    }

    public static void setParamsProvider(WeexParamsProvider provider) {
        paramsProvider = provider;
    }

    public static WeexParamsProvider getParamsProvider() {
        return paramsProvider;
    }
}
