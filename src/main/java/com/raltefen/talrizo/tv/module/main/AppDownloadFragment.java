/*
 * Static screen that inflates the app download layout and, once its view is initialized, asks the
 * host activity to reset focus; it loads no data and handles no events.
 */
package com.raltefen.talrizo.tv.module.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrizo.core.app.BaseFragment;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.FocusDelegate;
import com.raltefen.talrizo.tv.app.TvBaseFragment;

public class AppDownloadFragment extends TvBaseFragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout.main_raltefen_app_download, container, false);
    }

    /**
     * The host must implement FocusDelegate, or the cast throws ClassCastException.
     */
    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        ((FocusDelegate)this.getActivity()).resetFocus();
    }

    @Override
    protected void onEvent(BaseFragment baseFragment) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
