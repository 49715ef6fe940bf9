/*
 * Keeps one RemoteConfig for the whole app and serves every setting from it. init fills it from
 * the file cache, or with a default object when nothing was cached. loadConfig replaces it with
 * the server's /app/config answer and writes that answer back to the cache for the next start.
 * Every getter reads the current object under the instance's lock, the same lock the replacement
 * takes, so a getter never reads a config in the middle of its swap. Call init first if the cached
 * values should be served before the network answer arrives.
 */
package com.talrizo.core.bodymeasure;

import android.content.Context;

import com.talrizo.core.bean.AppVersion;
import com.talrizo.core.bean.response.RemoteConfig;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.util.FileCache;

/**
 * The app's remote configuration from the server, kept in a file: the catalogue version, the
 * newest app version, advert and popup settings, the customer-service page.
 */
public class AppConfig {

    private static final String KEY = "KEY_FILE_REMOTE_CONFIG";
    private static final AppConfig instance = new AppConfig();

    /**
     * Starts as a default RemoteConfig, so the getters return its values even before init has run.
     */
    private RemoteConfig config = new RemoteConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        RemoteConfig cached = FileCache.load(context, KEY, RemoteConfig.class);
        // When FileCache.load returns null, the defaults are kept instead of a null config.
        config = cached != null ? cached : new RemoteConfig();
    }

    public void loadConfig(final Context context, final HttpClient.ResponseCallback<RemoteConfig> callback) {
        HttpClient.execute(new NoAuthRequest(context, "/app/config"), RemoteConfig.class, new HttpClient.ResponseCallback<RemoteConfig>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, RemoteConfig result) {
                // A failed answer leaves both the current config and the cached file as they were;
                // the caller's callback still hears of it below.
                if (ResultUtils.isSuccess(result)) {
                    // Locks the same object that the synchronized getters use, so the swap and the
                    // reads never overlap.
                    synchronized (AppConfig.this) {
                        config = result;
                    }
                    // The file is written after the lock is released, so getters are not held up
                    // by disk work.
                    FileCache.save(context, KEY, result);
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    public synchronized String getProgramVersion() {
        return config.getProgramVersion();
    }

    public synchronized AppVersion getVersionInfo(Context context) {
        return config.getVersion();
    }

    public synchronized long getAdDurationMs() {
        return config.getAdDurationMs();
    }

    public synchronized String getCustomerServiceUrl() {
        return config.getCustomerServiceUrl();
    }

    public synchronized boolean isWebExitEnabled() {
        return config.isWebExitEnabled();
    }

    public synchronized boolean isAdvertEnabled() {
        return config.isAdvertEnabled();
    }

    public synchronized boolean isNewGiftEnabled() {
        return config.isNewGiftEnabled();
    }

    /** The chance in percent that a popup advert is shown. */
    public synchronized int getPopupChance() {
        return config.getPopupChance();
    }

    /** The least time between two popup adverts. */
    public synchronized long getPopupIntervalMs() {
        return config.getPopupIntervalMs();
    }

    public synchronized int getPopupCount() {
        return config.getPopupCount();
    }
}
