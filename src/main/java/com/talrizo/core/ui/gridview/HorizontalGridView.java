/*
 * A BaseGridView in horizontal orientation, whose span count is the number of rows.
 */
package com.talrizo.core.ui.gridview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/**
 * A grid that scrolls sideways, in a number of rows.
 */
public class HorizontalGridView extends BaseGridView {

    public HorizontalGridView(Context context) {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs, GridLayoutManager.HORIZONTAL);
    }

    public void setNumRows(int rows) {
        // GridLayoutManager rejects a count below one.
        layoutManager.setSpanCount(rows);
    }
}
