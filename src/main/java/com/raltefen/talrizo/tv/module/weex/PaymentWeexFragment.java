/*
 * A Weex fragment for payment that initialises the current payment channel before every render in
 * initWeex.
 */
package com.raltefen.talrizo.tv.module.weex;

import android.os.Bundle;

import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.WeexFragment;

public class PaymentWeexFragment extends WeexFragment {

    @Override
    protected void initWeex(Bundle bundle) {
        // Initialises the payment channel, then renders the URL passed under the "url" key.
        PaymentChannelManager.getInstance().getPaymentChannel().init();
        renderUrl(bundle.getString("url"));
    }

}
