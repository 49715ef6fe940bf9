/*
 * Initialises the current payment channel, then loads the page URL taken from the bundle's "url"
 * entry; each resume also resumes Weex.
 */
package com.raltefen.talrizo.tv.module.weex;

import android.os.Bundle;

import com.raltefen.talrizo.tv.app.BaseActivityTvWeex;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;

public class CommonWeexActivity extends BaseActivityTvWeex {


	@Override
	protected void initPage(Bundle bundle) {
		PaymentChannelManager.getInstance().getPaymentChannel().init();
		loadUrl(bundle.getString("url"));
	}


	@Override
	protected void onResume() {
		super.onResume();
		resumeWeex();
	}
}
