/*
 * A subclass with the same simple name as the support class, so the superclass is written fully
 * qualified; scrollToItem jumps straight to the position, without a smooth scroll.
 */
package com.talrizo.core.ui.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support RecyclerView with a scroll to an item by position.
 */
public class RecyclerView extends android.support.v7.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void scrollToItem(int position) {
        scrollToPosition(position);
    }
}
