/*
 * Decides whether a program may be used, then either runs the caller's action or reports why not.
 * Local checks come first: free, VIP-free for a VIP user, or already purchased. Only when all of
 * them fail does it ask the server, and a still-valid stored membership deadline from
 * PaymemberUtils overrides a negative or failed answer. openStore leads to the default member
 * payment page.
 */
package com.raltefen.talrizo.tv.module.billing.pay;

import com.talrizo.core.app.BaseActivity;
import com.talrizo.core.app.ViewHost;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bean.response.PurchaseStatusResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.business.ActionCallback;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;

public class PurchaseHelper {

    /**
     * initialQuery gets the not-purchased case: the server result, or null when logged out.
     * onFailure gets an unsuccessful server result, and any of the three callbacks may be null.
     * Because the local checks short-circuit, no request is sent when one of them already grants
     * access.
     */
    public static void purchaseOrRun(BaseActivity ba, Program p, boolean showProgress, Runnable action, ActionCallback<ResultUtils> initialQuery, ActionCallback<ResultUtils> onFailure) {
        if(Program.isFree(p)) {
            //课程免费
            if(action!=null) action.run();
        }else if(Program.isVipFree(p) && UserManager.getInstance().isVip()) {
            //vip会员免费
            if(action!=null) action.run();
        }else if(PurchaseManager.getInstance().isProgramPurchased(p.getId())) {
            if(action!=null) action.run();
        }else {
            if (UserManager.getInstance().isLoggedIn()) {
                if(showProgress) ba.showLoading();
                PurchaseManager.getInstance().queryPurchaseStatus(ba, p.getId(), new HttpClient.ResponseCallback<PurchaseStatusResponse>() {

                    @Override
                    public void onResponse(HttpRequest req, HttpResponse resp, PurchaseStatusResponse result) {
                        // Loading is hidden before any branching, so every response path dismisses
                        // what was shown when the request started.
                        if(showProgress) ba.hideLoading();
                        if (ResultUtils.isSuccess(result)) {
                            // A successful reply that says not purchased still runs the action if
                            // the stored membership deadline is in the future.
                            if(PurchaseStatusResponse.isPurchased(result) || PaymemberUtils.isMemberActive()){
                                //已购买或会员有效, 正常处理
                                if(action!=null) action.run();
                            }else{
                                //未购买
                                if(initialQuery!=null) initialQuery.onResult(result);
                            }
                        } else {
                            if(PaymemberUtils.isMemberActive()){
                                if(action!=null) action.run();
                            }else {
                                if (onFailure != null) onFailure.onResult(result);
                            }
                        }
                    }
                });
            } else {
                if(PaymemberUtils.isMemberActive()){
                    if(action!=null) action.run();
                }else {
                    // Logged out with no active membership: initialQuery receives null instead of
                    // a response, so its handler must accept null.
                    if (initialQuery != null) initialQuery.onResult(null);
                }
            }
        }
    }

    public static void openStore(ViewHost host, Program p, int storeMode) {

        if(Program.isOnlyVipFree(p)){
        }
        RalteFenNavigator.startMemberPaymentDefault(host);

    }
}
