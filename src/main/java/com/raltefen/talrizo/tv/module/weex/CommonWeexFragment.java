/*
 * Fragment that calls WeexManager.init and then renders the URL stored under the bundle key "url".
 */
package com.raltefen.talrizo.tv.module.weex;

import android.os.Bundle;

import com.raltefen.talrizo.tv.app.WeexFragment;
import com.talrizo.weex.WeexManager;

public class CommonWeexFragment extends WeexFragment {
    @Override
    protected void initWeex(Bundle bundle) {
        WeexManager.init();
        // If the bundle lacks "url", getString returns null and renderUrl receives null.
        renderUrl(bundle.getString("url"));
    }
}
