/*
 * Single-method callback that receives a MotionEvent and returns a boolean, registered through
 * FocusDelegate.
 */
package com.raltefen.talrizo.tv.app;

import android.view.MotionEvent;

public interface TouchListener {
    boolean onTouch(MotionEvent event);
}
