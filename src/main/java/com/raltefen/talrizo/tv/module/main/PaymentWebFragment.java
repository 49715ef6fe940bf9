/*
 * Shows a payment page by nesting a PaymentWeexFragment for the URL carried in the host activity's
 * web link. initWeex first initialises the current payment channel, then loadWebPage reads the
 * link's "url" query parameter and puts the nested fragment into fragmentRootView, passing this
 * fragment's arguments on as page params.
 */
package com.raltefen.talrizo.tv.module.main;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrizo.core.bean.WebLink;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.module.weex.PaymentWeexFragment;

import java.util.HashMap;
import java.util.Map;

public class PaymentWebFragment extends PaymentWeexFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout.main_raltefen_payment_webview, container, false);
    }

    @Override
    protected void initWeex(Bundle savedInstanceState) {
        PaymentChannelManager.getInstance().getPaymentChannel().init();
        loadWebPage();
    }

    private String currentUrl = null;

    /**
     * The page is replaced only when the host supplies a link it allows and the link's "url"
     * parameter differs from the one last loaded.
     */
    protected void loadWebPage() {
        FragmentActivity activity = getActivity();
        // Only a RalteFenMainActivity host supplies the link, so any other host loads nothing.
        if (activity instanceof RalteFenMainActivity) {
            WebLink webLink = ((RalteFenMainActivity) activity).getWebLink();
            if (webLink != null && ((RalteFenMainActivity) activity).isWebLinkAllowed(webLink)) {
                Uri uri = Uri.parse(webLink.getUrl());
                String url = uri.getQueryParameter("url");
                // A repeat call with the same URL keeps the current page instead of reloading it.
                if (currentUrl == null || !currentUrl.equals(url)) {
                    currentUrl = url;
                    // The page gets the params that this fragment was given, such as where it was opened from.
                    Map<String, String> params = new HashMap<String, String>();
                    for (String key : getArguments().keySet()) {
                        // Bundle.getString returns null for any argument whose value is not a
                        // String.
                        params.put(key, getArguments().getString(key));
                    }
                    Fragment fragment = PaymentWeexFragment.newInstance(getContext(), PaymentWeexFragment.class, currentUrl, params);
                    // commitAllowingStateLoss lets the replace run even after state was saved, at
                    // the cost of losing it if the activity is restored.
                    getChildFragmentManager().beginTransaction().replace(AppResources.Id.fragmentRootView, fragment).commitAllowingStateLoss();
                }
            }
        }
    }

}
