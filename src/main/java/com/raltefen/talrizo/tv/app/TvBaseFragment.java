/*
 * Base for the TV fragments. It sets up app modules, then sets the watermark and loads the main
 * background after the activity is created. It offers root view show and hide, and wraps product
 * loading for member purchases. Helpers that query the device cast getActivity() to
 * BaseActivityTV, so hosts must be of that type. requestMemberInfoWithLoading picks a member
 * category id and passes ProductManager's result to the caller's callback after hiding loading.
 */
package com.raltefen.talrizo.tv.app;

import android.os.Bundle;
import android.view.View;

import com.talrizo.core.app.AppConfig;
import com.talrizo.core.app.AppManager;
import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.CoreFragment;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.response.ProductListResponse;
import com.talrizo.core.business.member.MemberManager;
import com.talrizo.core.business.product.ProductManager;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.raltefen.talrizo.tv.R;

import java.util.List;

public abstract class TvBaseFragment<T extends BaseFragment> extends CoreFragment<T> {

    @Override
    protected void initModules() {
        // Any exception from module setup is swallowed, so view setup continues.
        try {
            RalteFenNavigator.initAllModules(AppManager.getInstance().getApplication());
        } catch (Exception e) {}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception while reading the mode is swallowed and the watermark keeps its layout
        // visibility; the background still loads afterwards.
        try {
            View v = findView(R.id.appWaterMark);
            if (v != null) {
                // The watermark is shown only in two of the app modes
                v.setVisibility(AppManager.getInstance().getMode().equals(AppConfig.modes[2]) || AppManager.getInstance().getMode().equals(AppConfig.modes[3]) ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {}
        loadMainBackground();
    }

    public void hideRootView() {
        // Both methods do nothing when the layout lacks fragmentRootView.
        View root = findView(R.id.fragmentRootView);
        if (root != null) root.setVisibility(View.GONE);
    }

    public void showRootView() {
        View root = findView(R.id.fragmentRootView);
        if (root != null) root.setVisibility(View.VISIBLE);
    }

    protected void loadMainBackground() {
        // Only a LazyLoadingImageView background is loaded; another view type or none is left
        // alone.
        View mainBg = findView(R.id.main_bg);
        if (mainBg instanceof LazyLoadingImageView) {
            ((LazyLoadingImageView) mainBg).loadImage("ft-info/tv_main_bg_2210.jpg", "");
        }
    }

    /** Gets the payment channel ready before a program is played. */
    protected void prepareProgram() {
        PaymentChannelManager.getInstance().getPaymentChannel().init();
    }

    public boolean isVipTv(){
        // The host activity must be a BaseActivityTV, or this cast throws.
        return ((BaseActivityTV) getActivity()).isVipTv();
    }

    @Deprecated
    public boolean isMiLightTV() {
        return ((BaseActivityTV) getActivity()).isMiLightTV();
    }

    public void requestMemberInfo(final HttpClient.ResponseCallback<ProductListResponse> callback) {
        // Loading is always shown.
        requestMemberInfoWithLoading(callback, true);
    }

    /**
     * If products are already cached and a member category is known, they are reloaded for that
     * category, showing loading whatever showLoading says. Otherwise the category comes from the
     * channel below.
     */
    public void requestMemberInfoWithLoading(final HttpClient.ResponseCallback<ProductListResponse> callback, boolean showLoading) {
        List<Product> products = ProductManager.getInstance().getProducts();
        // Cached products alone are not enough; without a member category the request goes through
        // the channel branch.
        if (products != null && products.size() > 0 && MemberManager.getInstance().hasMemberCategory()) {
            showLoading();
            long userMemberCategoryId = MemberManager.getInstance().getMemberCategoryId();
            ProductManager.getInstance().loadProducts(getContext(), userMemberCategoryId, new HttpClient.ResponseCallback<ProductListResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ProductListResponse result) {
                    hideLoading();
                    if (callback != null) {
                        callback.onResponse(request, response, result);
                    }
                }
            });
        } else {
            if (showLoading) {
                showLoading();
            }

            // Starts from the TV member id; a VIP TV keeps it, otherwise the jsdx channel and then
            // the Qianxun channel are checked in that order. Example: not VIP and jsdx true gives
            // the JSDX id.
            long groupTvId = Product.CATEGORY_ID_TV_MEMBER;
            if (isVipTv())
            {
                groupTvId = Product.CATEGORY_ID_TV_MEMBER;
            }
            else if (PaymentChannelManager.getInstance().isJsdxChannel()){
                groupTvId = Product.CATEGORY_ID_JSDX_TV_MEMBER;
            }
            else if (PaymentChannelManager.getInstance().isQianxunChannel()) {
                groupTvId = Product.CATEGORY_ID_QIANXUN_TV_MEMBER;
            }
            // A known member category overrides whichever id the channel checks chose.
            if (MemberManager.getInstance().hasMemberCategory()) {
                groupTvId = MemberManager.getInstance().getMemberCategoryId();
            }
            
            ProductManager.getInstance().loadProducts(getContext(), groupTvId, new HttpClient.ResponseCallback<ProductListResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ProductListResponse result) {
                    // hideLoading runs even when showLoading was false.
                    hideLoading();
                    if (callback != null) callback.onResponse(request, response, result);
                }
            });
        }
    }

}
