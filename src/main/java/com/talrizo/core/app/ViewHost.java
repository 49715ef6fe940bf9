/*
 * Lets shared code show views, read saved state and start activities without knowing whether it
 * runs in an activity or a fragment. BaseFragment implements it and reaches the application
 * context through its activity.
 */
package com.talrizo.core.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * A screen or a part of one that shows views and starts activities: the base activity and the
 * base fragment.
 */
public interface ViewHost {
    View getView();

    Bundle getSavedInstanceState();

    Context getContext();

    Context getApplicationContext();

    Activity getActivity();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);
}
