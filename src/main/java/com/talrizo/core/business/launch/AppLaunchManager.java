/*
 * Makes one /app/launch request. On success, it hands the answer's parts to BannerManager,
 * BonusManager and LinkManager before telling the caller, so by the time the callback runs those
 * managers already hold the new data. A failed answer changes none of them, and
 * LinkManager.isLinkReady keeps its earlier value.
 */
package com.talrizo.core.business.launch;

import android.content.Context;

import com.talrizo.core.bean.response.LaunchData;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.business.banner.BannerManager;
import com.talrizo.core.business.bonus.BonusManager;
import com.talrizo.core.business.link.LinkManager;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;

/**
 * Loads the app's launch data at start (banners, bonus items, links) and hands it to their
 * managers.
 */
public class AppLaunchManager {

    private static final AppLaunchManager instance = new AppLaunchManager();

    public static AppLaunchManager getInstance() {
        return instance;
    }

    public void init(Context context, boolean jsdxChannel, final HttpClient.ResponseCallback<LaunchData> callback) {
        HttpRequest request = new NoAuthRequest(context, "/app/launch").put("jsdx", jsdxChannel);
        HttpClient.execute(request, LaunchData.class, new HttpClient.ResponseCallback<LaunchData>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, LaunchData result) {
                // On failure the managers keep whatever they held before, which is their empty or
                // null start state if no launch has yet succeeded.
                if (ResultUtils.isSuccess(result)) {
                    BannerManager.getInstance().setBannerList(result.getBanners());
                    BonusManager.getInstance().setItems(result.getRecommendItems(), result.getExitItems());
                    LinkManager.getInstance().setLinks(result.getPendingLink(), result.getRecommendLink());
                }
                // The callback hears of failures too, with whatever result came back.
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }
}
