package com.raltefen.talrizo.tv.module.weex;

import android.os.Bundle;

import com.raltefen.talrizo.tv.app.BaseFragmentTvWeex;
import com.raltefen.talrizo.tv.app.AppManager;

public class CommonWeexFragment extends BaseFragmentTvWeex {
    @Override
    protected void initData(Bundle bundle) {
        AppManager.getInstance().getWeexHelper().init();
        // Throws on a null bundle; a missing "url" key passes null.
        loadPage(bundle.getString("url"));
    }
}
