/*
 * Keeps the banner list of the recommend tab in memory, set from the launch data and handed out
 * only as copies, so a caller cannot change the stored list. Which banners were read is kept per
 * id in SettingsStore, so it lasts across starts. Each report also tells the server about every
 * banner shown.
 */
package com.talrizo.core.business.banner;

import android.content.Context;

import com.talrizo.core.bean.Banner;
import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.network.http.HttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The banners of the recommend tab, as the app's launch data gave them, and which the user saw.
 */
public class BannerManager {

    private static final BannerManager instance = new BannerManager();
    private List<Banner> banners = new ArrayList<Banner>();

    public static BannerManager getInstance() {
        return instance;
    }

    public synchronized void setBannerList(List<Banner> list) {
        // Copied on the way in; a null list becomes an empty one, so getBannerList never returns
        // null.
        banners = list != null ? new ArrayList<Banner>(list) : new ArrayList<Banner>();
    }

    public synchronized List<Banner> getBannerList() {
        return new ArrayList<Banner>(banners);
    }

    /** Marks the banners read and tells the server they were shown. */
    public void reportBannerShown(Context context, int[] ids) {
        // One server request per id but a single apply for all the flags; an empty array sends
        // nothing.
        for (int id : ids) {
            SettingsStore.getInstance().put("KEY_B_BANNER_READ_" + id, true);
            HttpClient.execute(new NoAuthRequest(context, "/banner/shown").put("id", id), null);
        }
        SettingsStore.getInstance().apply();
    }

    public boolean isBannerRead(int id) {
        return SettingsStore.getInstance().getBoolean("KEY_B_BANNER_READ_" + id, false);
    }
}
