/*
 * A payment channel that sells nothing. pay only shows a toast saying the current channel does not
 * support payment, while playing a program still opens its detail page.
 */
package com.raltefen.talrizo.tv.app;

import android.app.Activity;

import com.talrizo.core.app.BaseActivity;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.Program;
import com.talrizo.core.util.ViewUtils;

import java.util.List;

/**
 * The channel used when the app's channel can't be loaded: it sells nothing, so a payment is
 * refused and nothing counts as paid.
 */
public class FakePaymentChannel implements PaymentChannel {

    @Override
    public void setProducts(List<Product> products) {
    }

    @Override
    public boolean isLimitPrice(Product product) {
        return false;
    }

    @Override
    public void pay(Activity activity, long productId, Product product) {
        ViewUtils.showToast(activity, "当前渠道不支持支付");
    }

    @Override
    public void playProgram(BaseActivity activity, Integer programId, Program program) {
        // As in the QR channel, programId wins, and program must be non-null when programId is
        // null.
        RalteFenNavigator.startProgramDetail(activity, programId != null ? programId : program.getId());
    }

    @Override
    public void onPayFinished(Activity activity, Object result) {
    }
}
