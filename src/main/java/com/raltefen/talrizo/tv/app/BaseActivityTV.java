/*
 * Provides the behaviour shared by the app's TV screens. The focus part of FocusDelegate keeps one
 * focused view at a time: focusing a view first clears the previous view's selected state and
 * scale, then marks the new one. Touch events are copied to the registered listeners before normal
 * dispatch. The other helpers read app-wide state from the core managers, such as the channel, the
 * mode, the current web link and the membership category. The membership request wraps
 * ProductManager's load with an optional loading indicator.
 */
package com.raltefen.talrizo.tv.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.raltefen.talrizo.tv.R;
import com.talrizo.core.app.AppConfig;
import com.talrizo.core.app.AppManager;
import com.talrizo.core.app.BaseActivity;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.WebLink;
import com.talrizo.core.bean.response.ProductListResponse;
import com.talrizo.core.business.member.MemberManager;
import com.talrizo.core.business.product.ProductManager;
import com.talrizo.core.business.link.LinkManager;
import com.talrizo.core.data.PayContext;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the TV screens: remembers the view that has the remote's focus, hands touches to the
 * registered touch listeners, and knows the TV it runs on, the current web link and where a play
 * or purchase started from.
 */
public abstract class BaseActivityTV extends BaseActivity implements FocusDelegate {

    /** Parameters sent with the screen's stats, such as where the user came from. */
    protected Map<String, String> statsParams = new HashMap<String, String>();

    /** An object that the screen keeps while it lives; dropped when it closes. */
    protected Object retainedObject;

    /**
     * addTouchListener keeps this list free of duplicates, and listeners are called in the order
     * they were added.
     */
    private final List<TouchListener> touchListeners = new ArrayList<TouchListener>();
    /**
     * Starts at 1, so until setFocusScale is called a focused view is selected but not enlarged.
     */
    private float focusScale = 1f;
    private final PayContext fromInfo = new PayContext();
    /**
     * The single view given focus through startViewFocus or startViewFocusNoShadow; it is null
     * after resetFocus.
     */
    private View focusView;

    @Override
    public View getFocusView() {
        return focusView;
    }

    @Override
    public void resetFocus() {
        // Undoes everything startViewFocus set, including a scale back to 1 for a view that was
        // focused without scaling, then forgets the view. With no focused view it does nothing.
        if (focusView != null) {
            focusView.setSelected(false);
            focusView.setScaleX(1f);
            focusView.setScaleY(1f);
            focusView = null;
        }
    }

    /** How much larger the focused view is drawn. */
    public void setFocusScale(float scale) {
        focusScale = scale;
    }

    @Override
    public void startViewFocus(View child) {
        // This call comes first so the old view is reset and the new one recorded before it is
        // selected and scaled. If child is already the focused view, it is reset and then scaled
        // again.
        startViewFocusNoShadow(child);
        child.setSelected(true);
        child.setScaleX(focusScale);
        child.setScaleY(focusScale);
    }

    @Override
    public void startViewFocusNoShadow(View child) {
        // The reset must run before focusView is reassigned, because resetFocus only touches the
        // view stored there.
        resetFocus();
        focusView = child;
        child.requestFocus();
    }

    @Override
    public void addTouchListener(TouchListener listener) {
        if (!touchListeners.contains(listener)) {
            touchListeners.add(listener);
        }
    }

    @Override
    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Iterating over a copy lets a listener add or remove listeners from inside onTouch.
        // Listeners can't consume the event, which always reaches super afterwards.
        for (TouchListener l : new ArrayList<TouchListener>(touchListeners)) {
            l.onTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reads the application's manifest meta-data on every call. A missing key, missing meta-data
     * or any lookup error all count as false.
     */
    private boolean metaFlag(String key) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** A TV sold with membership included (the manifest's VIP_TV flag). */
    public boolean isVipTv() {
        return metaFlag("VIP_TV");
    }

    @Deprecated
    public boolean isMiLightTV() {
        // Compares the current channel against one fixed name; any other channel, including null,
        // gives false.
        return "tv_sd_mi_light".equals(AppManager.getInstance().getChannel());
    }

    /** The web link that the server gives for the membership page. */
    public WebLink getWebLink() {
        return LinkManager.getInstance().getCurrentLink();
    }

    /** True when the link names a page to open, in its "url" parameter. */
    public boolean isWebLinkAllowed(WebLink link) {
        return link != null && !TextUtils.isEmpty(link.getUrl())
                && !TextUtils.isEmpty(Uri.parse(link.getUrl()).getQueryParameter("url"));
    }

    /** Where the current play or purchase started from. */
    public PayContext getFromInfo() {
        // The same PayContext object lasts for the screen's whole life, so callers change it in
        // place rather than replace it.
        return fromInfo;
    }

    /** True when another screen of the app was open before this one, so it was not started from outside. */
    public boolean isLaunchedInternally() {
        // The count includes this screen, so a value of 1 means it is the only screen open.
        return AppManager.getInstance().getActivityCount() > 1;
    }

    /** Shows an image of the assets as the screen's background. */
    public void setBackgroundImage(String assetPath) {
        // Any failure, such as a missing asset or an undecodable image, leaves the current
        // background unchanged.
        try {
            InputStream in = getAssets().open(assetPath);
            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in)));
            in.close();
        } catch (Exception e) {
        }
    }

    /** Sets up what every TV screen shows: the main background and, in test modes, the watermark. */
    protected void initBaseViews() {
        View bg = findViewById(R.id.main_bg);
        // Only a LazyLoadingImageView gets the image. A main_bg view of another type, or no
        // main_bg at all, is left alone.
        if (bg instanceof LazyLoadingImageView) {
            ((LazyLoadingImageView) bg).loadImage("ft-info/tv_main_bg_2210.jpg", "");
        }
        View mark = findViewById(R.id.appWaterMark);
        if (mark != null) {
            String mode = AppManager.getInstance().getMode();
            // The watermark is shown only when the mode equals the third or fourth entry of
            // AppConfig.modes, and hidden in every other mode.
            mark.setVisibility(mode.equals(AppConfig.modes[2]) || mode.equals(AppConfig.modes[3]) ? View.VISIBLE : View.GONE);
        }
    }

    /** Loads the membership products of the user's category, the loading indicator shown when asked. */
    public void requestMemberInfoWithLoading(final HttpClient.ResponseCallback<ProductListResponse> callback, final boolean showLoading) {
        // The category is chosen in this order: a category stored by MemberManager wins, then the
        // Jsdx channel's category, then the Qianxun channel's, and otherwise the plain TV member
        // category.
        long category = MemberManager.getInstance().hasMemberCategory() ? MemberManager.getInstance().getMemberCategoryId()
                : PaymentChannelManager.getInstance().isJsdxChannel() ? Product.CATEGORY_ID_JSDX_TV_MEMBER
                : PaymentChannelManager.getInstance().isQianxunChannel() ? Product.CATEGORY_ID_QIANXUN_TV_MEMBER : Product.CATEGORY_ID_TV_MEMBER;
        if (showLoading) {
            showLoading();
        }
        ProductManager.getInstance().loadProducts(this, category, new HttpClient.ResponseCallback<ProductListResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ProductListResponse result) {
                // The indicator is hidden before the caller hears of the result, and only if this
                // call showed it.
                if (showLoading) {
                    hideLoading();
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    /** The exit button of an exit screen: closes the app. */
    public void onExitClicked(View v) {
        // AppManager closes the whole app here, not just this screen.
        AppManager.getInstance().exit();
    }

    /** Run when the screen has finished: it closes without an animation. */
    protected void afterFinish() {
        // Passing zero for both animations turns off the closing transition.
        overridePendingTransition(0, 0);
    }
}
