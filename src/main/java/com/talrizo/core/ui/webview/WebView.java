/*
 * Extends the platform WebView so that a pre-handle listener can claim drag gestures before the
 * page sees them. dispatchTouchEvent follows each gesture from down to up. A mostly horizontal
 * swipe is left to the WebView; any other move is offered to the listener, along with whether the
 * page is scrolled to its top or bottom. Moves the listener accepts skip the WebView, the parent
 * is told not to intercept, and for the rest of that gesture the final up becomes a cancel and
 * long clicks are consumed.
 */
package com.talrizo.core.ui.webview;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class WebView extends android.webkit.WebView {

    public interface PreHandleListener {
        public boolean onTouchMove(MotionEvent event, float dx, float dy, float totalDx, float totalDy, boolean atTop, boolean atBottom);
        public void onTouchEnd(MotionEvent event);
    }

    ViewConfiguration viewConfig;

    public WebView(Context context) {
        super(context);
        init(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.viewConfig = ViewConfiguration.get(context);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This call goes through the overridden setOnLongClickListener below, so it is
                // wrapped as well.
                return interceptedTouch;
            }
        });
    }

    PreHandleListener preHandleListener;
    public void setPreHandleEventListener(PreHandleListener listener) {
        this.preHandleListener = listener;
    }

    /**
     * Hold the previous event's position, not only the down position: each move overwrites them,
     * so dx and dy are per-move deltas.
     */
    private float downX;
    private float downY;
    private boolean horizontalSwipe;
    /**
     * Sums of absolute per-move distances since the down event, so back-and-forth motion still
     * adds up.
     */
    private float totalDx;
    private float totalDy;
    private boolean interceptedTouch;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        switch(actionMasked) {
            case MotionEvent.ACTION_DOWN:
                this.horizontalSwipe = false;
                this.downX = event.getRawX();
                this.downY = event.getRawY();
                this.totalDx = 0;
                this.totalDy = 0;
                interceptedTouch = false;
                // A new gesture starts with the parent allowed to intercept again.
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX();
                float y = event.getRawY();
                float dx = x - this.downX;
                float dy = y - this.downY;
                this.totalDx += Math.abs(dx);
                this.totalDy += Math.abs(dy);
                this.downX = x;
                this.downY = y;
                // Horizontal once total x travel reaches the touch slop while total y stays under
                // a third of it; with a slop of 24 px, totalDy must stay below 8. The flag holds
                // until the next down, so the listener is not consulted for the rest of that
                // swipe.
                if( this.totalDx >= this.viewConfig.getScaledTouchSlop() && this.totalDy < this.viewConfig.getScaledTouchSlop() / 3) {
                    horizontalSwipe = true;
                }
                if(!horizontalSwipe && this.preHandleListener != null) {
                    // atTop means scroll offset 0; atBottom compares the viewport's bottom edge
                    // with the content height scaled by the zoom factor.
                    boolean intercept = this.preHandleListener.onTouchMove(event, dx, dy, this.totalDx, this.totalDy, this.getScrollY() == 0, this.getScrollY() + this.getHeight() >= (int) (this.getContentHeight() * this.getScale()));
                    if(intercept) {
                        // The flag stays set until the next down, so the closing event and long
                        // clicks are handled as intercepted.
                        this.interceptedTouch = true;
                        this.cancelLongPress();
                        if(Build.VERSION.SDK_INT >= 19) {
                            // cancelPendingInputEvents exists only from API 19.
                            this.cancelPendingInputEvents();
                        }
                        this.getParent().requestDisallowInterceptTouchEvent(true);
                        // Returning without calling super keeps this move away from the WebView.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                if(this.interceptedTouch && this.preHandleListener != null) {
                    this.preHandleListener.onTouchEnd(event);
                }
                if (interceptedTouch) {
                    // The WebView receives a cancel instead of an up, so an intercepted drag does
                    // not end as a click on the page.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            default:
        }
        return super.dispatchTouchEvent(event);
    }

    // long clicks are suppressed while a gesture is intercepted by the pre-handle listener
    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        super.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A listener set later replaces the one from init but is wrapped the same way;
                // null is allowed, and then only the intercept flag decides.
                return interceptedTouch || (listener != null && listener.onLongClick(v));
            }
        });
    }
}
