/*
 * Adapts the support fragment to ViewHost: it keeps the bundle from onCreate so it can be returned
 * later, and reaches the application context through its activity.
 */
package com.talrizo.core.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment that is a ViewHost.
 */
public class BaseFragment extends Fragment implements ViewHost {

    private Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored as given, so it is null when the fragment starts fresh rather than from saved
        // state.
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

    @Override
    public Context getApplicationContext() {
        // Null while the fragment is not attached to an activity.
        return getActivity() != null ? getActivity().getApplicationContext() : null;
    }
}
