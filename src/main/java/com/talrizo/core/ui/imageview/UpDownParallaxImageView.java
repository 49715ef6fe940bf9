/*
 * Moves the view vertically as it travels through the window, giving a parallax offset that is
 * recomputed on every view-tree scroll while attached, on each layout and on each new drawable.
 * The offset grows with the distance between the view's center and the screen's vertical middle,
 * and is scaled by how much taller the view is than its parent.
 */
package com.talrizo.core.ui.imageview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.talrizo.core.util.ViewUtils;

public class UpDownParallaxImageView extends LazyLoadingImageView implements ViewTreeObserver.OnScrollChangedListener {

    private int parallaxStart, parallaxEnd, screenHeight;

    public UpDownParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBounds(context);
    }

    public UpDownParallaxImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBounds(context);
    }

    /**
     * The parallax range runs from parallaxStart to the screen height minus the end margin, both
     * converted with ViewUtils.dpToPx.
     */
    private void initBounds(Context context) {
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        parallaxStart = ViewUtils.dpToPx(context, 0.0F);
        parallaxEnd = screenHeight - ViewUtils.dpToPx(context, 0.0F);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    /**
     * Skips when no image is shown, and resets the translation when there is no parent or the
     * range is empty. For example, a 600 px view in a 400 px parent gives a half-difference of
     * 100; with screen height 2000, range 0 to 2000 and center at 1500, translationY is 100 × 500
     * / 2600, about 19 px. Outside the range, the last translation is kept.
     */
    public void updateParallax() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null) return;
        if(getParent() == null || (parallaxEnd - parallaxStart) == 0) {
            setTranslationY(0);
            return ;
        }
        int y = getHeight() >> 1;
        int top = getTopInScreen();
        int center = top + y;
        if (center + y > parallaxStart && center - y < parallaxEnd) { // only update while the view overlaps the parallax range
            float translationY = ((getHeight() - (((View) getParent()).getHeight())) >> 1) * ((float) (center - (screenHeight >> 1)) / (parallaxEnd - parallaxStart + getHeight()));
            setTranslationY(translationY);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateParallax();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateParallax();
    }


    /**
     * Top of the view in window coordinates, read from getLocationInWindow and compared against
     * the screen-height range.
     */
    public int getTopInScreen() {
        int[] loc = new int[2];
        getLocationInWindow(loc);
        return loc[1];
    }


    @Override
    public void onScrollChanged() {
        updateParallax();
    }
}
