/*
 * Sells products through a QR payment screen. pay works out the price to charge and the membership
 * end date, then opens that screen through RalteFenNavigator. onPayFinished tells the app that the
 * user's VIP state may have changed.
 */
package com.raltefen.talrizo.tv.app;

import android.app.Activity;
import android.text.format.DateFormat;

import com.talrizo.core.app.BaseActivity;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.app.ViewHost;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.util.PriceFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The default channel: the user pays by scanning the QR code of an order (Alipay or WeChat) on
 * the QR payment screen.
 */
public class CommonQrPaymentChannel implements PaymentChannel {

    private List<Product> products = new ArrayList<Product>();

    @Override
    public void setProducts(List<Product> products) {
        // Keeps a copy, so later changes to the caller's list don't reach the channel; null
        // becomes an empty list.
        this.products = products != null ? new ArrayList<Product>(products) : new ArrayList<Product>();
    }

    public List<Product> getProducts() {
        return products;
    }

    @Override
    public boolean isLimitPrice(Product product) {
        // For example, a limit price of 19.9 against a price of 25 gives true. Equal prices, or a
        // missing limit price or price, give false.
        return product != null && product.getLimitPrice() != null && product.getPrice() != null
                && product.getLimitPrice().compareTo(product.getPrice()) < 0;
    }

    /** Opens the QR payment of the product at its current price, with the membership end it buys. */
    @Override
    public void pay(Activity activity, long productId, Product product) {
        String price = PriceFormatter.format(isLimitPrice(product) ? product.getLimitPrice() : product.getPrice());
        Calendar until = Calendar.getInstance();
        // A VIP with a known end date has the new period added to that date; everyone else starts
        // from now.
        if (UserManager.getInstance().isVip() && UserManager.getInstance().getUserVip().getFailureTime() != null) {
            until.setTime(UserManager.getInstance().getUserVip().getFailureTime());
        }
        // Negative months add nothing. A 12-month product bought by a VIP whose membership ends on
        // day D gives D plus 12 months.
        until.add(Calendar.MONTH, Math.max(product.getMonths(), 0));
        // A product of zero or fewer months shows an empty deadline.
        String deadline = product.getMonths() > 0 ? DateFormat.format("yyyy-MM-dd", until).toString() : "";
        RalteFenNavigator.startQrPayment((ViewHost) activity, price, deadline, product);
    }

    @Override
    public void playProgram(BaseActivity activity, Integer programId, Program program) {
        // programId wins over the program; when programId is null, program must not be null.
        RalteFenNavigator.startProgramDetail(activity, programId != null ? programId : program.getId());
    }

    @Override
    public void onPayFinished(Activity activity, Object result) {
        // Posted whatever the result is, and with no payload.
        NotificationCenter.getInstance().post(UserManager.NOTIFICATION_USER_VIP_UPDATE, null);
    }
}
