/*
 * A concrete holder for one item view, needed because the support ViewHolder is abstract.
 */
package com.talrizo.core.ui.recyclerview;

import android.view.View;

/**
 * A RecyclerView holder of one item view.
 */
public class ViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }
}
