/*
 * Tracks whether the grid view has focus and which half of the selected item a tap landed on, and
 * calls the subclass hooks onFocusChanged and onFocusLost whenever that changes. Touches reach it
 * through a listener that the activity, cast to FocusDelegate, forwards into a GestureDetector.
 * GestureListener filters those touches to the grid's screen rectangle and passes taps to
 * handleTouchEvent. Scroll, global focus and child selection listeners on the grid keep
 * scrollState, selectedPosition and selectedItemView current for the touch code to read.
 * initGestureDetector must run before touches are handled, and onDestroy unregisters the listener
 * and drops the view and dialog references.
 */
package com.raltefen.talrizo.tv.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.talrizo.core.app.AppManager;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.gridview.BaseGridView;
import com.talrizo.core.ui.gridview.HorizontalGridView;
import com.talrizo.core.ui.gridview.OnChildSelectedListener;
import com.raltefen.talrizo.tv.R;

/**
 * Focus and touch handling for the grid with id gridView. currentPosition is 0 for the upper half
 * of the selected item and 1 for the lower half. scrollState holds the grid's RecyclerView scroll state.
 */
public abstract class GridFragment extends TvBaseFragment {

    /**
     * Set by focusGrid, focusGridAndUpdate and onDown, and cleared by releaseGridFocus; while it
     * is false the scroll and global focus listeners do nothing.
     */
    protected boolean gridHasFocus = false;
    /**
     * Starts true, so a first releaseGridFocus call made with no touch down only clears this flag
     * and keeps focus.
     */
    protected boolean skipNextFocus = true;
    /**
     * Set by onDown for touches inside the grid; while it is true, releaseGridFocus always
     * releases focus and re-arms skipNextFocus.
     */
    protected boolean touchDown = false;
    /**
     * Set by a scroll or fling gesture and reset by the next onDown; while set, clicks are locked
     * and the scroll listener, focus listener and handleOutsideTouch do not fire onFocusChanged.
     */
    protected boolean scrolling = false;
    protected boolean gridTouched = false;
    /**
     * When true, a tap on the lower half of the selected item chooses position 0 instead of 1.
     */
    protected boolean invertScroll = false;
    protected View selectedItemView;
    protected View anchorView;
    protected Dialog errorDialog;
    /**
     * Mirrors the RecyclerView scroll state only while gridHasFocus is true; focusGrid and
     * focusGridAndUpdate reset it to idle.
     */
    protected int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    protected int selectedPosition = 0;
    protected int lastPosition = 0;
    protected int currentPosition = 0;
    protected int pendingPosition = 0;
    /**
     * Last tap position stored by handleTouchEvent; onDown zeroes both, and handleOutsideTouch
     * treats 0 or below as no tap.
     */
    protected float touchX = 0;
    protected float touchY = 0;
    protected TouchListener touchListener;
    protected GestureDetector gestureDetector;

    public void initGestureDetector() {
        // The host activity must implement FocusDelegate or the cast below throws; the listener
        // returns whatever the detector reports for each event.
        gestureDetector = new GestureDetector(this.getActivity(), new GestureListener());
        touchListener = new TouchListener() {
            @Override
            public boolean onTouch(MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        ((FocusDelegate) getActivity()).addTouchListener(touchListener);
    }

    /** True while the grid scrolls, when a click would open the wrong item. */
    public boolean isClickLocked() {
        return scrolling;
    }

    public abstract void onFocusChanged();

    public abstract void onFocusLost();

    public void focusGrid() {
        // Does nothing when the layout has no gridView; otherwise onFocusChanged always runs after
        // focus is taken.
        View grid = findView(R.id.gridView);
        if (grid != null) {
            this.scrollState = RecyclerView.SCROLL_STATE_IDLE;
            grid.requestFocus();
            this.gridHasFocus = true;
            this.onFocusChanged();
        }
    }

    public void focusGridAndUpdate(boolean update) {
        // handleTouchEvent passes false here, so focus is taken without running the hook when no
        // laid-out item is selected.
        View grid = findView(R.id.gridView);
        if (grid != null) {
            this.scrollState = RecyclerView.SCROLL_STATE_IDLE;
            grid.requestFocus();
            this.gridHasFocus = true;
            if (update) {
                this.onFocusChanged();
            }
        }
    }

    public void releaseGridFocus() {
        // A release during a touch goes ahead and arms skipNextFocus; otherwise an armed flag
        // swallows just this call. Example: touchDown false and skipNextFocus true, the first call
        // returns early, the second clears focus and runs onFocusLost.
        if (this.touchDown) {
            this.skipNextFocus = true;
        } else if (this.skipNextFocus) {
            this.skipNextFocus = false;
            return;
        }
        View grid = findView(R.id.gridView);
        if (grid != null) {
            grid.clearFocus();
            this.gridHasFocus = false;
            this.onFocusLost();
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The view with id gridView must be a BaseGridView, or this cast throws.
        BaseGridView grid = (BaseGridView) findView(R.id.gridView);
        this.setupGridListeners(grid);
    }

    public void setupGridListeners(BaseGridView grid) {
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A non-idle state always fires onFocusLost; returning to idle fires
                // onFocusChanged only if no touch scroll or fling has happened since the last
                // onDown.
                super.onScrollStateChanged(recyclerView, newState);
                if (gridHasFocus) {
                    scrollState = newState;
                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (!scrolling) {
                            onFocusChanged();
                        }
                    } else {
                        onFocusLost();
                    }
                }
            }
        });

        grid.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // Re-runs the hook when focus lands on a HorizontalGridView or one of its direct
                // children, but only after a touch on the grid, while it has focus and nothing is
                // scrolling.
                if (gridTouched && gridHasFocus && scrollState == RecyclerView.SCROLL_STATE_IDLE && !scrolling) {
                    if (newFocus instanceof HorizontalGridView || (newFocus != null && newFocus.getParent() instanceof HorizontalGridView)) {
                        onFocusChanged();
                    }
                }
            }
        });

        grid.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                // onFocusLost runs before the selection fields change and onFocusChanged after, so
                // the hooks see the old item and then the new one.
                onFocusLost();
                selectedPosition = position;
                selectedItemView = view;
                onFocusChanged();
            }
        });
    }

    public void showInitErrorDialog(final Runnable confirmAction) {
        // Building happens inside a task given to BackgroundTask.post; any exception while
        // building or showing is swallowed and no dialog appears.
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A dialog left from an earlier call is dismissed first, so errorDialog holds
                    // at most one.
                    if (errorDialog != null) {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }
                    errorDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                    errorDialog.setContentView(R.layout.init_error_prompt);
                    // Back and outside touches cannot close the dialog; only its cancel and
                    // confirm buttons do.
                    errorDialog.setCancelable(false);
                    errorDialog.setCanceledOnTouchOutside(false);
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            errorDialog = null;
                        }
                    });
                    final View view = errorDialog.findViewById(R.id.topFocus);
                    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(final View view, boolean hasFocus) {
                            // Posting delays the change until after the current focus change; from
                            // then on topFocus can take focus neither by key nor by touch.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setFocusable(false);
                                    view.setFocusableInTouchMode(false);
                                }
                            });
                        }
                    });

                    errorDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            errorDialog.dismiss();
                            errorDialog = null;
                            // Cancel dismisses the dialog and exits the whole app through
                            // AppManager.
                            AppManager.getInstance().exit();
                        }
                    });

                    errorDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            errorDialog.dismiss();
                            // errorDialog is cleared before the action runs, so an action that
                            // calls showInitErrorDialog again finds nothing to dismiss.
                            errorDialog = null;
                            confirmAction.run();
                        }
                    });

                    errorDialog.show();


                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The listener is removed first so the activity stops forwarding touches to this fragment.
        if (touchListener != null) {
            ((FocusDelegate) this.getActivity()).removeTouchListener(touchListener);
        }

        super.onDestroy();

        gestureDetector = null;
        touchListener = null;
        selectedItemView = null;
        anchorView = null;
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        errorDialog = null;
    }

    public boolean handleOutsideTouch() {
        // Checks the last tap against the activity's focus view. Below it within its width picks
        // 1, above picks 0, both returning true; inside returns false; beside it returns true with
        // no change. Example: view spanning x 100 to 300 and y 200 to 260, tap at (150, 300) sets
        // currentPosition 1.
        View focusView = ((FocusDelegate) this.getActivity()).getFocusView();
        if (focusView == null || this.scrolling || this.touchX <= 0 || this.touchY <= 0) {
            return false;
        } else {
            if (this.touchX > focusView.getX() && this.touchX < focusView.getX() + focusView.getWidth()) {
                if (this.touchY > focusView.getY() + focusView.getHeight()) {
                    this.currentPosition = 1;
                    this.onFocusChanged();
                    return true;
                }

                if (this.touchY < focusView.getY()) {
                    this.currentPosition = 0;
                    this.onFocusChanged();
                    return true;
                }

                return false;
            } else {
                return true;
            }
        }
    }

    // Picks the upper or lower half of the selected item from the touch position
    public boolean handleTouchEvent(MotionEvent event) {
        // Returns true only when the tap stays on the same half. Example: item on screen at y 400
        // with height 200; y 550 passes the 500 midpoint and sets 1 (0 if invertScroll), y 450
        // sets 0, and y 650 or 380 return false with currentPosition unchanged.
        this.touchX = event.getX();
        this.touchY = event.getY();
        // Kept so a change of half can be detected below.
        this.lastPosition = this.currentPosition;
        // A height of 0 means the item is not laid out; then, as with no selection, the grid just
        // takes focus without the hook.
        if (this.selectedItemView != null && this.selectedItemView.getHeight() != 0) {
            int[] location = new int[2];
            this.selectedItemView.getLocationOnScreen(location);

            int x = location[0];
            int y = location[1];
            if (event.getY() > y + this.selectedItemView.getHeight()) {
                return false;
            } else {
                if (event.getY() > y + this.selectedItemView.getHeight() / 2) {
                    if (this.invertScroll) {
                        this.currentPosition = 0;
                    } else {
                        this.currentPosition = 1;
                    }
                } else {
                    if (!(event.getY() > y)) {
                        return false;
                    }

                    this.currentPosition = 0;
                }

                // A half change arms skipNextFocus only if the tap also lies within the item's
                // width, then runs the hook; tapping the same half clears the flag.
                if (this.lastPosition != this.currentPosition) {
                    if (event.getX() > x && event.getX() < x + this.selectedItemView.getWidth()) {
                        this.skipNextFocus = true;
                    }

                    this.onFocusChanged();
                } else {
                    this.skipNextFocus = false;
                }

                return this.lastPosition == this.currentPosition;
            }
        } else {
            this.focusGridAndUpdate(false);
            return false;
        }
    }

    public boolean shouldInterceptTouch(MotionEvent event) {
        // Subclasses may return true; onDown then skips the grid flags and reports the down as
        // handled.
        return false;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onDown(MotionEvent event) {
            // Each down resets the tap and scroll state. Inside the grid rectangle, edges
            // included, it marks the grid touched, down and focused and returns the base result,
            // which is false. Outside it, it returns false.
            boolean handled = true;
            GridFragment.this.touchX = 0.0F;
            GridFragment.this.touchY = 0.0F;
            GridFragment.this.scrolling = false;
            View view = GridFragment.this.findView(R.id.gridView);
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            if (!(event.getX() > x + view.getWidth()) && !(event.getX() < x) && !(event.getY() > y + view.getHeight()) && !(event.getY() < y)) {
                if (!GridFragment.this.shouldInterceptTouch(event)) {
                    GridFragment.this.gridTouched = true;
                    GridFragment.this.touchDown = true;
                    GridFragment.this.gridHasFocus = true;
                    handled = super.onDown(event);
                }
            } else {
                handled = false;
            }
            return handled;
        }

        public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            // Flings and scrolls both lock clicks until the next down.
            GridFragment.this.scrolling = true;
            return super.onFling(me1, me2, velocityX, velocityY);
        }

        public void onLongPress(MotionEvent event) {
            super.onLongPress(event);
        }

        public boolean onScroll(MotionEvent me1, MotionEvent me2, float distanceX, float distanceY) {
            GridFragment.this.scrolling = true;
            return super.onScroll(me1, me2, distanceX, distanceY);
        }

        public boolean onSingleTapUp(MotionEvent event) {
            // Taps inside the grid rectangle go to handleTouchEvent, whose result is ignored; the
            // base result returned is false.
            View view = GridFragment.this.findView(R.id.gridView);
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            if (!(event.getX() > x + view.getWidth()) && !(event.getX() < x) && !(event.getY() > y + view.getHeight()) && !(event.getY() < y)) {
                GridFragment.this.handleTouchEvent(event);
                return super.onSingleTapUp(event);
            }
            return false;
        }
    }
}
