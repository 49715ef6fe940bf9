/*
 * Gives fragments a fixed order of hooks: onPrepare, then initModules, at creation. Once the view
 * exists, annotated fields and click methods are bound against it and initView runs with the
 * arguments. The view binding is undone in onDestroyView, and refreshData passes this fragment,
 * cast to T, to onEvent.
 */
package com.talrizo.core.app;

import android.os.Bundle;
import android.view.View;

import com.talrizo.core.app.annotation.AnnotationUtil;

/**
 * Base of the app's fragments. initModules runs at creation; when the view is made, the annotated
 * views are bound and initView gets the arguments (never null); refreshData runs the data hook
 * onEvent.
 */
public abstract class CoreFragment<T extends BaseFragment> extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPrepare();
        initModules();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding comes before initView so the hook can already use the bound fields.
        AnnotationUtil.bindView(this, view);
        AnnotationUtil.bindClick(this, view);
        Bundle args = getArguments();
        // Missing arguments become an empty bundle, so initView needs no null check.
        initView(args != null ? args : new Bundle());
    }

    @Override
    public void onDestroyView() {
        // Undoes the view binding made in onViewCreated before the superclass call.
        AnnotationUtil.unbindView(this);
        super.onDestroyView();
    }

    /** Run first when the fragment is created. */
    protected void onPrepare() {
    }

    protected void initModules() {
    }

    /** The init hook: sets up the views from the arguments. */
    protected void initView(Bundle arguments) {
    }

    /** The data hook, run by refreshData with this fragment. */
    protected void onEvent(T fragment) {
    }

    @SuppressWarnings("unchecked")
    public void refreshData() {
        // The cast is unchecked; it holds when a subclass names itself as T.
        onEvent((T) this);
    }

    public View findView(int id) {
        View root = getView();
        // Null before a view has been created or after it is destroyed.
        return root != null ? root.findViewById(id) : null;
    }

    public ViewHost getHostActivity() {
        // Throws a ClassCastException when the activity is not a ViewHost, and gives null when
        // detached.
        return (ViewHost) getActivity();
    }

    public void showLoading() {
        // Does nothing unless the activity is a BaseActivity, so a detached fragment is a no-op.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoading();
        }
    }

    public void hideLoading() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideLoading();
        }
    }
}
