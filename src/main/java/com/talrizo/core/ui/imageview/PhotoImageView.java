/*
 * Displays a photo that the user can drag with one finger and pinch-zoom with two, shifting it
 * back inside the view's edges after each touch and animating back to the fitted pose when a zoom
 * ends near the starting scale. Touches enter through dispatchTouchEvent, which runs its own 500
 * ms long-press timer and then hands the event to handleImageTouch. That method edits a working
 * copy of the image matrix, clamps it with getFixedDx and getFixedDy, and decides whether the
 * parent may intercept. The resting fit is chosen by applyScaleType, captured into baseMatrix on
 * the first touch, and used by animateRestore as its target. Once longPressFired is set, the rest
 * of the gesture skips image handling and clicks are dropped.
 */
package com.talrizo.core.ui.imageview;

import static android.graphics.Matrix.MSCALE_X;
import static android.graphics.Matrix.MTRANS_X;
import static android.graphics.Matrix.MTRANS_Y;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * ImageView that supports pinch/zoom, pan, and restore on over-scroll.
 */
public class PhotoImageView extends LazyLoadingImageView {
    /**
     * Path length moved since the last down, summed step by step; after the first move, downX and
     * downY hold the previous point rather than the down point.
     */
    float totalMoved, downX, downY;

    /**
     * Static, so every instance shares it; init overwrites it with the display's scaled touch
     * slop. It also sets the minimum pinch spacing and, times three, the vertical lock threshold.
     */
    private static int touchSlop = 10;

    /**
     * Matrix of the fitted scale type, captured just before switching to MATRIX; animateRestore
     * reads its scale and translation as the rest pose.
     */
    private Matrix baseMatrix;
    /**
     * 0 is idle after up or cancel, 1 is a one-finger drag, and 2 is a pinch after a second finger
     * lands far enough from the first.
     */
    private int touchMode = 0;

    private PointF lastPoint = new PointF();
    private RectF imageRect = new RectF();
    /**
     * Working copy, reloaded from the image matrix at the start of each handled event, then
     * edited, clamped and set back.
     */
    private Matrix drawMatrix = new Matrix();
    /**
     * Finger spacing at the last applied scale step; each pinch move scales by the ratio of the
     * new spacing to this value.
     */
    private float oldDistance = 1.0f;
    /**
     * Pinch pivot, fixed when the second finger lands and not moved during the pinch.
     */
    private PointF midPoint = new PointF();
    /**
     * Sum of absolute vertical steps since down; vertical panning stays off until it reaches three
     * times touchSlop.
     */
    private float scrollDistance;
    /**
     * When true, tall images fit inside the view instead of being cropped, and the restore
     * animation works along the X axis.
     */
    private boolean fillHeight = false;

    public PhotoImageView(Context context) {
        super(context);
        init();
    }

    public PhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sign of the last nonzero horizontal step: -1 for left, 1 for right, and 0 when there has
     * been none since down.
     */
    private int scrollDirection = 0;

    /**
     * FIT_CENTER is the starting scale type; the baseMatrix taken here is replaced on the first
     * touch, when the scale type switches to MATRIX.
     */
    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        this.baseMatrix = new Matrix(getImageMatrix());

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }

    /**
     * Euclidean distance between the first two pointers; callers must make sure at least two
     * pointers are down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the first two pointers, written into the given point so the pinch pivot object
     * is reused.
     */
    private void setMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private boolean cropMode = false;

    /**
     * Forces CENTER_CROP whatever the aspect ratio, taking effect the next time applyScaleType
     * runs.
     */
    public void setCropMode(boolean cropMode){
        this.cropMode = cropMode;
    }

    /**
     * Tracks movement for the long-press timer before any other handling. Each move adds its step
     * length and cancels the timer once the total reaches touchSlop; every action other than down
     * or move cancels it too. For example, with touchSlop 16, three 6 px steps sum to 18 and
     * cancel. Once a long press has fired, the event is consumed without image handling. Otherwise
     * handleImageTouch runs, and only a false result falls back to the normal view dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressFired = false;
                downX = event.getX();
                downY = event.getY();
                totalMoved = 0;
                postLongPress();
                break;
            case MotionEvent.ACTION_MOVE:
                final float x = event.getX();
                final float y = event.getY();
                totalMoved += Math.sqrt((x - downX) * (x - downX) + (y - downY) * (y - downY));
                downX = x;
                downY = y;
                if (totalMoved >= touchSlop) {
                    cancelLongPress();
                }
                break;
            default:
                cancelLongPress();
                break;
        }

        boolean doSuper = !longPressFired && !handleImageTouch(event);
        if (doSuper) {
            return super.dispatchTouchEvent(event);
        }
        return true;
    }

    /**
     * Handles panning and pinch-zoom of the image. A quick tap clicks the view; without a click
     * listener it returns false and the event goes on to the normal handling.
     */
    public boolean handleImageTouch(MotionEvent event) {
        // With nothing to move (no drawable, or a bitmap drawable without a bitmap), the method
        // returns false so the view handles the touch normally.
        if (getDrawable() != null && !(getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) getDrawable()).getBitmap() == null)) {
            // While a restore animation is attached, the gesture is swallowed. Setting
            // longPressFired makes dispatchTouchEvent skip this method until the next down, and it
            // also drops the click.
            if (getAnimation() != null) {
                longPressFired = true;
                return true;
            } else {
                // Captures the fitted matrix as the rest pose before switching to MATRIX.
                // setImageDrawable resets the scale type through applyScaleType, so each new image
                // is captured again here.
                if (getScaleType() != ScaleType.MATRIX) {
                    setScaleType(ScaleType.MATRIX);
                    baseMatrix = new Matrix(getImageMatrix());
                }
                float x = event.getX();
                float y = event.getY();
                int pointerCount = event.getPointerCount();

                drawMatrix.set(getImageMatrix());

                float dx = 0;
                float dy = 0;
                switch (event.getActionMasked()) {
                    // Starts a drag by recording the point for step deltas, the image rectangle
                    // for clamping, and the time and position for tap detection.
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(x, y);
                        imageRect.set(getImageRectF());
                        touchMode = 1;
                        scrollDirection = 0;
                        tapDownX = x;
                        tapDownY = y;
                        scrollDistance = 0;
                        tapDownTime = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        dx = x - lastPoint.x;
                        dy = y - lastPoint.y;
                        if (touchMode == 1) {
                            // Vertical steps are summed but ignored until the total reaches three
                            // times touchSlop, so a horizontal swipe doesn't move the image
                            // vertically; with touchSlop 16, the first 48 px of vertical travel
                            // are dropped.
                            scrollDistance += Math.abs(dy);
                            if (scrollDistance < (touchSlop * 3)) {
                                dy = 0;
                            }

                            drawMatrix.postTranslate(dx, dy);
                        } else if (touchMode == 2 && pointerCount > 1) {
                            float distance = spacing(event);
                            if (distance > touchSlop) {
                                float scale = distance / oldDistance;
                                drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                oldDistance = distance;
                            }
                        }
                        // Stores the first pointer's position even during a pinch, so the next
                        // step is measured from where that pointer is now.
                        lastPoint.set(event.getX(), event.getY());
                        setImageMatrix(drawMatrix);
                        imageRect = getImageRectF();

                        if (dx < 0) {
                            scrollDirection = -1;
                        } else if (dx > 0) {
                            scrollDirection = 1;
                        }
                        break;

                    // Lifting the last finger restores toward the fit and returns to idle, so the
                    // touchMode == 0 branch below handles tap detection.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        animateRestore(false);
                        touchMode = 0;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Only the second finger starts a pinch, and only if it lands more than
                        // touchSlop from the first; a third finger is ignored.
                        if (event.getPointerCount() == 2) {
                            oldDistance = spacing(event);
                            if (oldDistance > touchSlop) {
                                setMidPoint(midPoint, event);
                                touchMode = 2;
                            }
                        }
                        break;

                    // Lifting one of several fingers restores with bounds checking and sets
                    // longPressFired, so the remaining finger's moves and up are not handled here
                    // and no click follows.
                    case MotionEvent.ACTION_POINTER_UP:
                        animateRestore(true);
                        longPressFired = true;
                        break;
                }
                // Each handled event ends by shifting the matrix by the clamp offsets, computed
                // from the imageRect refreshed above.
                float fdx = getFixedDx();
                float fdy = getFixedDy();
                drawMatrix.postTranslate(fdx, fdy);
                setImageMatrix(drawMatrix);
                imageRect = getImageRectF();

                // Decides whether the parent may take over. A one-finger drag locks the parent out
                // at down and on a large vertical step. It releases the parent only on a
                // horizontal step where the clamp had to push the image back and the step ran
                // opposite to that push, unless the gesture is already locked.
                if (touchMode == 1) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (Math.abs(tapDownX - x) < touchSlop && Math.abs(tapDownY - y) < touchSlop && (System.currentTimeMillis() - tapDownTime) < ViewConfiguration.getTapTimeout()) {
                                return false;
                            }
                            interceptDisallowed = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // dy is zero until scrollDistance passes the threshold; after that, a
                            // single step must still reach three times touchSlop to lock the
                            // gesture.
                            if (Math.abs(dy) >= (touchSlop * 3)) {
                                interceptDisallowed = true;
                                getParent().requestDisallowInterceptTouchEvent(true);
                            } else if (Math.abs(dx) >= ViewConfiguration.getTouchSlop()) {
                                if (fdx > 0) {
                                    if (!interceptDisallowed && scrollDirection == -1) {
                                        getParent().requestDisallowInterceptTouchEvent(false);
                                    }
                                } else if (fdx < 0) {
                                    if (!interceptDisallowed && scrollDirection == 1) {
                                        getParent().requestDisallowInterceptTouchEvent(false);
                                    }
                                } else {
                                    // No clamp was needed, so the image still has room to pan and
                                    // the view keeps the gesture.
                                    interceptDisallowed = true;
                                    getParent().requestDisallowInterceptTouchEvent(true);
                                }
                            }
                            break;
                    }
                } else if (touchMode == 2) {
                    interceptDisallowed = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (touchMode == 0) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // A tap is an up or cancel within touchSlop of the down on both axes
                            // and within the tap timeout; a cancel that passes this test returns
                            // false.
                            if (Math.abs(tapDownX - x) < touchSlop && Math.abs(tapDownY - y) < touchSlop && (System.currentTimeMillis() - tapDownTime) < ViewConfiguration.getTapTimeout()) {
                                // The view never saw this gesture's down, so a tap's up clicks
                                // it here.
                                return event.getActionMasked() == MotionEvent.ACTION_UP && performClick();
                            }
                            // Any other end of gesture clears the lock, so the next gesture starts
                            // unlocked.
                            interceptDisallowed = false;
                            break;
                    }
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Down position and time of the current gesture, used for tap detection.
     */
    private float tapDownX, tapDownY;
    private long tapDownTime;
    /**
     * Set once this view has locked the gesture against parent interception; while set, horizontal
     * edge steps no longer hand the gesture back.
     */
    private boolean interceptDisallowed;

    /**
     * Maps the drawable bounds through the current image matrix using only its X scale and its
     * translation, which fits the uniform, unrotated matrices built here. For example, scale 0.5,
     * translation (40, 100) and bounds of 800x1200 give (40, 100, 440, 700). Any exception, such
     * as a missing drawable, gives an empty rectangle at the origin.
     */
    private RectF getImageRectF() {
        RectF rectF;
        try {
            Rect imageRect = getDrawable().getBounds();
            float[] drawMatrixValues = new float[9];
            Matrix drawMatrix = getImageMatrix();
            drawMatrix.getValues(drawMatrixValues);
            rectF = new RectF(drawMatrixValues[MTRANS_X], drawMatrixValues[MTRANS_Y], drawMatrixValues[MSCALE_X] * imageRect.width() + drawMatrixValues[MTRANS_X],
                    drawMatrixValues[MSCALE_X] * imageRect.height() + drawMatrixValues[MTRANS_Y]);
            return rectF;
        } catch (Exception e) {
            return new RectF(0, 0, 0, 0);
        }
    }

    /**
     * Returns the horizontal offset that puts the image back in bounds, in content coordinates. An
     * image narrower than the content width is kept inside it, while a wider one may not leave a
     * gap on either side. With content width 1000, a 1500 px image at left 100 gets -100, and a
     * 600 px image at left -50 gets 50. It reads imageRect, so callers refresh that first.
     */
    private float getFixedDx() {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float dx = 0;
        if (imageRect.right - imageRect.left < viewWidth) {
            if (imageRect.left < 0)
                dx = -imageRect.left;
            else if (imageRect.right > viewWidth)
                dx = viewWidth - imageRect.right;
        } else {
            if (imageRect.left > 0)
                dx = -imageRect.left;
            else if (imageRect.right < viewWidth)
                dx = viewWidth - imageRect.right;
        }
        return dx;
    }

    /**
     * Applies the same rule as getFixedDx along the vertical axis, against the content height.
     */
    private float getFixedDy() {
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dy = 0;
        if (imageRect.bottom - imageRect.top < viewHeight) {
            if (imageRect.top < 0)
                dy = -imageRect.top;
            else if (imageRect.bottom > viewHeight)
                dy = viewHeight - imageRect.bottom;
        } else {
            if (imageRect.top > 0)
                dy = -imageRect.top;
            else if (imageRect.bottom < viewHeight)
                dy = viewHeight - imageRect.bottom;
        }

        return dy;
    }

    /**
     * Animates back to baseMatrix's scale over 200 ms, but only when the current zoom is under 1.1
     * times the base: with base scale 0.5, a scale of 0.52 restores while 0.6 stays zoomed. Any
     * running animation is cancelled first. Tall cropped images return X exactly to the base
     * translation and move Y by an offset target; other images do the reverse. The target is set
     * in initialize, either as the clamp correction or, with checkBounds, as an estimate from the
     * pinch midpoint that is then clamped. Each frame sets a fresh uniform-scale matrix.
     */
    private void animateRestore(final boolean checkBounds) {
        Animation animation = getAnimation();
        if (animation != null) {
            animation.cancel();
        }

        Matrix currentMatrix = new Matrix(drawMatrix);
        final float[] curValues = new float[9];
        currentMatrix.getValues(curValues);
        final float curScale = curValues[MSCALE_X];
        final float[] baseValues = new float[9];
        baseMatrix.getValues(baseValues);
        final float baseScale = baseValues[MSCALE_X];
        if (baseScale != 0 && curScale / baseScale < 1.1) {
            final float dScale = baseValues[MSCALE_X] - curScale;
            final float dTransX = baseValues[MTRANS_X] - curValues[MTRANS_X];
            final float dTransY = baseValues[MTRANS_Y] - curValues[MTRANS_Y];
            if (isOverflowing && !fillHeight) {
                final PointF midPt = new PointF(midPoint.x, midPoint.y);
                final Animation scaleAndTransAnim = new Animation() {
                    float target;

                    @Override
                    public void initialize(int width, int height, int parentWidth, int parentHeight) {
                        super.initialize(width, height, parentWidth, parentHeight);
                        if (checkBounds) {
                            try {
                                target = -(curValues[MTRANS_X] * (midPt.y - curValues[MTRANS_Y])) / (midPt.x - curValues[MTRANS_X]);
                                // Keeps the end translation curY + target between content height
                                // minus the base image height and 0. For example, content height
                                // 1000, base image height 1600 and curY -100 limit target to
                                // -500..100, so the image ends between -600 and 0.
                                target = Math.min(-curValues[MTRANS_Y], Math.max(target, -(curValues[MTRANS_Y] + (baseScale * getDrawable().getBounds().height()) - (getHeight() - getPaddingTop() - getPaddingBottom()))));
                            } catch (Exception e) {
                                // If reading the drawable fails, the animation only pulls a top
                                // that sits below the view edge back up to 0.
                                target = Math.min(0, -imageRect.top);
                            }
                        } else {
                            // Without bounds checking, the vertical move is just the clamp
                            // correction from the last imageRect.
                            target = getFixedDy();
                        }
                    }

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        float scale = curScale + (dScale * interpolatedTime);
                        float transX = curValues[MTRANS_X] + (dTransX * interpolatedTime);
                        // target is a total offset, so transY ends at curY + target while X goes
                        // to the base translation.
                        float transY = curValues[MTRANS_Y] + (target * interpolatedTime);
                        float[] values = new float[]{scale, 0, transX, 0, scale, transY, 0, 0, 1};
                        Matrix m = new Matrix();
                        m.setValues(values);
                        setImageMatrix(m);
                    }
                };
                scaleAndTransAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                scaleAndTransAnim.setDuration(200);
                startAnimation(scaleAndTransAnim);
            } else {
                final PointF midPt = new PointF(midPoint.x, midPoint.y);
                final Animation scaleAndTransAnim = new Animation() {
                    float target;

                    @Override
                    public void initialize(int width, int height, int parentWidth, int parentHeight) {
                        super.initialize(width, height, parentWidth, parentHeight);
                        if (checkBounds) {
                            try {
                                target = -(curValues[MTRANS_Y] * (midPt.x - curValues[MTRANS_X])) / (midPt.y - curValues[MTRANS_Y]);
                                // Applies the same clamp horizontally: the end X translation stays
                                // between content width minus the base image width and 0.
                                target = Math.min(-curValues[MTRANS_X], Math.max(target, -(curValues[MTRANS_X] + (baseScale * getDrawable().getBounds().width()) - (getWidth() - getPaddingLeft() - getPaddingRight()))));
                            } catch (Exception e) {
                                target = Math.min(0, -imageRect.left);
                            }
                        } else {
                            target = getFixedDx();
                        }
                    }

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        float scale = curScale + (dScale * interpolatedTime);
                        float transX = curValues[MTRANS_X] + (target * interpolatedTime);
                        float transY = curValues[MTRANS_Y] + (dTransY * interpolatedTime);
                        float[] values = new float[]{scale, 0, transX, 0, scale, transY, 0, 0, 1};
                        Matrix m = new Matrix();
                        m.setValues(values);
                        setImageMatrix(m);
                    }
                };
                scaleAndTransAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                scaleAndTransAnim.setDuration(200);
                startAnimation(scaleAndTransAnim);
            }
        }
    }

    /**
     * Sizes the new image from its bitmap, or from its bounds for other drawables, and picks the
     * fitted scale type now, or later if the view has no size yet. A null drawable or one with no
     * usable size leaves the scale type as it is. Because this moves the scale type away from
     * MATRIX, the next touch captures baseMatrix again.
     */
    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        if (drawable != null) {
            int w = 0;
            int h = 0;
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    w = bitmap.getWidth();
                    h = bitmap.getHeight();
                }
            } else if (drawable.getBounds() != null && drawable.getBounds().width() > 0 && drawable.getBounds().height() > 0) {
                w = drawable.getBounds().width();
                h = drawable.getBounds().height();
            }
            if (w > 0 && h > 0) {
                applyScaleType(w, h);
            }
        }

        super.setImageDrawable(drawable);
    }

    /**
     * On a size change, refits the current image from the drawable's bounds unless the user has
     * already moved it (MATRIX); any exception from refitting is ignored.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            try {
                if (getScaleType() == ScaleType.MATRIX) {
                    return;
                }
                Drawable drawable = getDrawable();
                if (drawable == null) {
                    return;
                } else {
                    Rect bounds = drawable.getBounds();
                    applyScaleType(Math.abs(bounds.right - bounds.left), Math.abs(bounds.bottom - bounds.top));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * True when the image is proportionally taller than the content area; applyScaleType sets it
     * and animateRestore reads it.
     */
    private boolean isOverflowing;

    /**
     * Compares height-to-width ratios: an image of 1000x3000 gives 3 and content of 1080x1920
     * gives about 1.78, so their ratio is about 1.69, above 1, and the image counts as
     * overflowing. cropMode, or an overflowing image without fillHeight, gets CENTER_CROP;
     * everything else gets FIT_CENTER. Zero widths fall back to a ratio of 1. The work runs now
     * when the view has a size; otherwise it is posted to the view's message queue.
     */
    private void applyScaleType(final int imgWidth, final int imgHeight) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                float imgLevel = imgWidth != 0 ? (imgHeight / (float) imgWidth) : 1;
                float viewLevel = (getWidth() - getPaddingLeft() - getPaddingRight()) != 0 ? ((getHeight() - getPaddingTop() - getPaddingBottom()) / (float) (getWidth() - getPaddingLeft() - getPaddingRight())) : 1;
                float imgViewLevel = viewLevel != 0 ? imgLevel / viewLevel : 1;
                isOverflowing = imgViewLevel > 1;
                if(cropMode) {
                    setScaleType(ScaleType.CENTER_CROP);
                } else if (isOverflowing && !fillHeight) {
                    setScaleType(ScaleType.CENTER_CROP);
                } else {
                    setScaleType(ScaleType.FIT_CENTER);
                }
            }
        };
        if (getWidth() != 0 && getHeight() != 0) {
            r.run();
        } else {
            post(r);
        }
    }

    /**
     * Takes effect the next time applyScaleType runs; while true, tall images are fitted rather
     * than cropped.
     */
    @Deprecated
    public void setFillHeight(boolean fillHeight) {
        this.fillHeight = fillHeight;
    }

    /**
     * Set when a long-press listener returns true, when a pointer lifts during a pinch, or when a
     * touch lands during a restore animation; it is reset on each down. While set,
     * dispatchTouchEvent consumes events without image handling and the click wrapper drops
     * clicks.
     */
    boolean longPressFired = false;
    private View.OnLongClickListener longClickListener;

    /**
     * Keeps the listener for this class's own 500 ms timer instead of registering it with the
     * view.
     */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        this.longClickListener = l;
    }

    /**
     * Wraps the listener so a click after a fired long press or a pinch is ignored. A null
     * listener still installs the wrapper, which then does nothing.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!longPressFired && l != null) {
                    l.onClick(v);
                }
            }
        });
    }

    /**
     * Latest pending long-press task; cancelLongPress clears it, and a posted task only fires if
     * it is still this value.
     */
    Runnable longPressRunnable;

    /**
     * Each down posts a fresh task. An older task still in the queue finds the field changed and
     * does nothing, so only the last uncancelled press can fire.
     */
    private void postLongPress() {
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                if (longPressRunnable == this) {
                    View.OnLongClickListener l = longClickListener;
                    if (null != l) {
                        // 触发onLongclick 的条件是一直没有移动
                        longPressFired = l.onLongClick(PhotoImageView.this);
                    }
                }
            }
        };
        postDelayed(longPressRunnable, 500);
    }

    /**
     * Only clears the field; the posted task stays queued and becomes a no-op when it runs.
     */
    @Override
    public void cancelLongPress() {
        longPressRunnable = null;
    }

}
