/*
 * Declares what the app needs from a payment channel: taking the products on offer, deciding
 * prices, paying, playing a program and hearing that a payment ended. The setup and lifecycle
 * hooks are empty by default.
 */
package com.raltefen.talrizo.tv.app;

import android.app.Activity;

import com.talrizo.core.app.BaseActivity;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.Program;

import java.util.List;

/**
 * A way of paying for products, chosen by the app's channel. The lifecycle calls tell it about
 * the main screen; a channel that needs none of them keeps the defaults.
 */
public interface PaymentChannel {

    /** Gets the channel ready to sell. */
    default void init() {
    }

    /**
     * Each hook receives the screen it concerns; the defaults keep no state and do nothing.
     */
    default void attach(Activity activity) {
    }

    default void start(Activity activity) {
    }

    default void resume(Activity activity) {
    }

    default void pause(Activity activity) {
    }

    default void stop(Activity activity) {
    }

    /** The products that the screen offers. */
    void setProducts(List<Product> products);

    /** True when the product sells at its limited price now. */
    boolean isLimitPrice(Product product);

    /**
     * Both productId and product describe what to buy, and each channel decides how it uses them.
     */
    void pay(Activity activity, long productId, Product product);

    /** Plays a program that a page offers. */
    void playProgram(BaseActivity activity, Integer programId, Program program);

    /** Told when a payment of this channel ended. */
    void onPayFinished(Activity activity, Object result);
}
