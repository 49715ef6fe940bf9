/*
 * Implements all three AnimationListener callbacks as empty methods, so a subclass overrides just
 * the one it needs, such as onAnimationEnd.
 */
package com.talrizo.core.ui.animation;

import android.view.animation.Animation;

/**
 * An AnimationListener whose callbacks do nothing, to override only the ones needed.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
