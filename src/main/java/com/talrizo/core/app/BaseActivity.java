/*
 * Sets up each screen in a fixed order, which subclasses rely on. Annotation objects are bound
 * first and an annotated root view may be set. initContent then runs with the extras, and views,
 * clicks and controllers are bound last, so they see whatever layout initContent set. onDestroy
 * unbinds in reverse before the base class tears down. It also serves as its own ViewHost, keeps a
 * lazily created loading spinner, and tracks the foreground state.
 */
package com.talrizo.core.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talrizo.core.app.annotation.AnnotationUtil;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.util.ViewUtils;

/**
 * Base of the app's screens. onCreate hands the Intent's extras (never null) to initContent, then
 * binds the annotated views and click methods; refreshData runs the data hook onInitData.
 */
public abstract class BaseActivity extends FragmentActivity implements ViewHost {

    /**
     * Kept from onCreate for getSavedInstanceState; null on a first creation.
     */
    private Bundle savedInstanceState;
    private boolean active;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        AnnotationUtil.bindObj(this);
        View root = AnnotationUtil.inflateRootView(this, this, null);
        if (root != null) {
            setContentView(root);
        }
        Bundle extras = getIntent().getExtras();
        // An empty Bundle replaces missing extras, so subclasses read their keys and get defaults
        // without null checks.
        initContent(extras != null ? extras : new Bundle());
        // Runs after initContent so that views set with setContentView there can be found.
        AnnotationUtil.bindView(this);
        AnnotationUtil.bindClick(this);
        AnnotationUtil.bindController(this);
    }

    /** The init hook: sets up the screen from the Intent's extras. */
    protected abstract void initContent(Bundle extras);

    /** The data hook, run by refreshData. */
    protected void onInitData(BaseFragment fragment) {
    }

    public void refreshData() {
        // Passes a null fragment, meaning the refresh comes from the screen itself.
        onInitData(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again in onPause, so isActive is true only between resume and pause.
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onDestroy() {
        // Controllers and views are unbound before the base class destroys the screen.
        AnnotationUtil.unbindController(this);
        AnnotationUtil.unbindView(this);
        super.onDestroy();
    }

    /** True while the screen is in the foreground. */
    public boolean isActive() {
        return active;
    }

    public boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /** Called when the server says that the session is no longer valid. */
    public void onTokenInvalid() {
    }

    @Override
    public View getView() {
        return getWindow().getDecorView();
    }

    @Override
    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public BaseActivity getActivity() {
        return this;
    }

    public BaseActivity getHostActivity() {
        return this;
    }

    public void showLoading() {
        // The spinner is made once, centred over the content frame, then only shown or hidden on
        // later calls.
        if (loadingView == null) {
            ProgressBar bar = new ProgressBar(this);
            ((ViewGroup) findViewById(android.R.id.content)).addView(bar,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingView = bar;
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public boolean isLoading() {
        // False both before the first showLoading and while the spinner is hidden.
        return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
    }

    /** Tells the user why a request failed: the server's message, or a network error. */
    public void showResponseError(ResultUtils result) {
        ViewUtils.showError(this, result);
    }

    /** Drops the drawables of a view tree, to free their memory when the screen closes. */
    public void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Clearing the callback detaches the background drawable from this view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses depth-first through every child, so one call on the root covers the whole
            // tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
        }
    }
}
