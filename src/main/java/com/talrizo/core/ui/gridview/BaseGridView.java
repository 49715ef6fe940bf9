/*
 * Sets up a one-span grid in the given orientation for subclasses to resize, and reports focus
 * landing on a child with its adapter position and item id.
 */
package com.talrizo.core.ui.gridview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A focusable grid of items laid out by a GridLayoutManager; tells its OnChildSelectedListener
 * when a child takes the focus.
 */
public abstract class BaseGridView extends RecyclerView {

    private OnChildSelectedListener onChildSelectedListener;
    protected final GridLayoutManager layoutManager;

    public BaseGridView(Context context, AttributeSet attrs, int orientation) {
        super(context, attrs);
        // Starts with one span and no reversed layout; setNumRows and setNumColumns in the
        // subclasses change the span count.
        layoutManager = new GridLayoutManager(context, 1, orientation, false);
        setLayoutManager(layoutManager);
        // The grid itself takes focus only when no child wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setOnChildSelectedListener(OnChildSelectedListener listener) {
        this.onChildSelectedListener = listener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int position = getChildAdapterPosition(child);
        // A child with no adapter position, such as one being removed, is not reported; the id
        // comes from the adapter's getItemId, which is NO_ID unless the adapter overrides it.
        if (onChildSelectedListener != null && position != NO_POSITION) {
            onChildSelectedListener.onChildSelected(this, child, position, getAdapter().getItemId(position));
        }
    }
}
