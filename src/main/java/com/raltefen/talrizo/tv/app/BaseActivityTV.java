package com.raltefen.talrizo.tv.app;

import android.view.MotionEvent;
import android.view.View;

import com.talrizo.core.app.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the TV screens: remembers the view that has the remote's focus and hands touches to
 * the registered touch listeners.
 */
public abstract class BaseActivityTV extends BaseActivity implements FocusDelegate {

    private final List<TouchListener> touchListeners = new ArrayList<TouchListener>();
    private View focusView;

    @Override
    public View getFocusView() {
        return focusView;
    }

    @Override
    public void resetFocus() {
        if (focusView != null) {
            focusView.setSelected(false);
            focusView = null;
        }
    }

    @Override
    public void startViewFocus(View child) {
        startViewFocusNoShadow(child);
        child.setSelected(true);
    }

    @Override
    public void startViewFocusNoShadow(View child) {
        resetFocus();
        focusView = child;
        child.requestFocus();
    }

    @Override
    public void addTouchListener(TouchListener listener) {
        if (!touchListeners.contains(listener)) {
            touchListeners.add(listener);
        }
    }

    @Override
    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        for (TouchListener l : new ArrayList<TouchListener>(touchListeners)) {
            l.onTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
