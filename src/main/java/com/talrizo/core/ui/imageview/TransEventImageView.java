/*
 * Treats a touch that lands on a fully transparent pixel of the shown bitmap as handled, without
 * running the view's own touch handling. Opaque pixels, non-bitmap drawables and any lookup error
 * fall through to normal dispatch.
 */
package com.talrizo.core.ui.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TransEventImageView extends ImageView {
    public TransEventImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransEventImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the touch position directly as bitmap pixel coordinates, with no padding or
     * image-matrix mapping. A position outside the bitmap makes getPixel throw, which is caught
     * and leads to normal handling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            Bitmap bitmap = getCurrentBitmap();
            if (bitmap != null) {
                if (bitmap.getPixel((int) event.getX(), (int) event.getY()) == Color.TRANSPARENT) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Returns the bitmap of a BitmapDrawable, or of a StateListDrawable's current state if that
     * state is one; otherwise returns null.
     */
    private Bitmap getCurrentBitmap() {
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        if (d instanceof StateListDrawable) {
            d = ((StateListDrawable) d).getCurrent();
            if (d instanceof BitmapDrawable) {
                return ((BitmapDrawable) d).getBitmap();
            }
        }
        return null;
    }
}
