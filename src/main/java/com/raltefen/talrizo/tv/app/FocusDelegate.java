/*
 * Contract for owning the focus view, moving focus between child views, and registering
 * TouchListener callbacks.
 */
package com.raltefen.talrizo.tv.app;

import android.view.View;

public interface FocusDelegate {
    View getFocusView();

    void resetFocus();

    void addTouchListener(TouchListener listener);

    void removeTouchListener(TouchListener listener);


    void startViewFocus(View child);

    void startViewFocusNoShadow(View child);
}
