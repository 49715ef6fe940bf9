/*
 * Keeps the bonus lists for the recommend tab and for the exit screen as the launch data set them,
 * and records in SettingsStore, per id, which items the user opened. The read marks last across
 * starts, while the lists last only for the process.
 */
package com.talrizo.core.business.bonus;

import android.content.Context;

import com.talrizo.core.bean.BonusItem;
import com.talrizo.core.manager.SettingsStore;

import java.util.List;

/**
 * The bonus items (recommended apps) of the recommend tab and of the exit screen, as the app's
 * launch data gave them, and which the user opened.
 */
public class BonusManager {

    private static final BonusManager instance = new BonusManager();
    private List<BonusItem> recommendItems;
    private List<BonusItem> exitItems;

    public static BonusManager getInstance() {
        return instance;
    }

    public synchronized void setItems(List<BonusItem> recommend, List<BonusItem> exit) {
        recommendItems = recommend;
        exitItems = exit;
    }

    /**
     * Returned as stored, not copied; null until setItems runs.
     */
    public synchronized List<BonusItem> getRecommendItems() {
        return recommendItems;
    }

    public synchronized List<BonusItem> getExitItems() {
        return exitItems;
    }

    public void markRead(Context context, int[] ids) {
        // Every flag is put first and then applied once, so marking many ids costs one write.
        for (int id : ids) {
            SettingsStore.getInstance().put("KEY_B_BONUS_READ_" + id, true);
        }
        SettingsStore.getInstance().apply();
    }

    public boolean isRead(int id) {
        return SettingsStore.getInstance().getBoolean("KEY_B_BONUS_READ_" + id, false);
    }
}
