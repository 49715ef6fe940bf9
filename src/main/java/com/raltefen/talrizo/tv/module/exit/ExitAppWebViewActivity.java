/*
 * Exit screen that shows web content through WebViewActivity using the exit_webview layout, adding
 * a cancel button that finishes and a confirm button that calls RalteFenNavigator.preloadAppData.
 */
package com.raltefen.talrizo.tv.module.exit;

import android.os.Bundle;
import android.view.View;

import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.module.webview.WebViewActivity;

public class ExitAppWebViewActivity extends WebViewActivity {

    @Override
    protected int getLayoutId() {
        return AppResources.Layout.exit_webview;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        // Listeners are attached after super.initContent, and cancel then receives initial focus
        // so OK on entry dismisses.
        findViewById(AppResources.Id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(AppResources.Id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RalteFenNavigator.preloadAppData(getContext());
            }
        });
        findViewById(AppResources.Id.cancel).requestFocus();
    }

}
