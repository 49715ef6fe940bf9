/*
 * The callback BaseGridView calls with the grid, the focused child, its position and item id.
 */
package com.talrizo.core.ui.gridview;

import android.view.View;
import android.view.ViewGroup;

/**
 * Told when a child of a grid takes the focus.
 */
public interface OnChildSelectedListener {
    void onChildSelected(ViewGroup parent, View view, int position, long id);
}
