/*
 * A BaseGridView in vertical orientation, whose span count is the number of columns.
 */
package com.talrizo.core.ui.gridview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/**
 * A grid that scrolls up and down, in a number of columns.
 */
public class VerticalGridView extends BaseGridView {

    public VerticalGridView(Context context) {
        this(context, null);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs, GridLayoutManager.VERTICAL);
    }

    public void setNumColumns(int columns) {
        // GridLayoutManager rejects a count below one.
        layoutManager.setSpanCount(columns);
    }
}
