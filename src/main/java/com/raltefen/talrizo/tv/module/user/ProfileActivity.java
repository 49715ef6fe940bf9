/*
 * Fills the profile screen once, in initContent, from the cached user and membership state; it
 * makes no request, and the screen closes when no user is cached.
 */
package com.raltefen.talrizo.tv.module.user;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.module.billing.pay.PaymemberUtils;
import com.talrizo.core.bean.User;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;

/**
 * The signed-in user as UserManager holds it: name, avatar, and VIP or member state.
 */
public class ProfileActivity extends BaseActivityTV {

    @Override
    protected void initContent(Bundle extras) {
        setContentView(AppResources.Layout.activity_profile);
        User user = UserManager.getInstance().getCachedUser();
        if (user == null) {
            finish();
            return;
        }
        ((TextView) findViewById(AppResources.Id.username)).setText(user.getUsername());
        ((LazyLoadingImageView) findViewById(AppResources.Id.avatar_img)).loadImage(user.getAvatar(), "");
        String state;
        // VIP is checked before the paid membership, so a user who has both sees the VIP expiry.
        // Both dates are formatted yyyy-MM-dd; the paid deadline is read from SettingsStore with a
        // default of 0.
        if (UserManager.getInstance().isVip()) {
            state = "会员到期日: " + DateFormat.format("yyyy-MM-dd", UserManager.getInstance().getUserVip().getFailureTime());
        } else if (PaymemberUtils.isMemberActive()) {
            state = "会员到期日: " + DateFormat.format("yyyy-MM-dd", SettingsStore.getInstance().getLong("KEYSC_L_PAYMEMBER_DEADLINE", 0L));
        } else {
            state = "普通用户";
        }
        ((TextView) findViewById(AppResources.Id.vip_state)).setText(state);
    }
}
