/*
 * A GridView that installs its own item-selection and focus listeners on the superclass and
 * forwards their events to the listeners given through the overridden setters. It remembers the
 * last item view reported as selected. When the grid loses focus, it un-selects that view and
 * reports nothing selected, so a grid without focus shows no highlight. The setters only store the
 * caller's listener, so within this class the internal wrappers are never replaced.
 */
package com.raltefen.talrizo.tv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

public class GridView extends android.widget.GridView {


    /**
     * Last non-null item view passed to onItemSelected; nothing here resets it to null.
     */
    View selectedView;
    OnItemSelectedListener itemSelectedListener;
    OnFocusChangeListener focusChangeListener;

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListeners(context, attrs);

    }

    private void initListeners(Context context, AttributeSet attrs) {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null item view counts as no selection, so the caller's listener gets
                // onNothingSelected instead.
                if (view == null) {
                    onNothingSelected(parent);
                } else {
                    selectedView = view;
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(parent, view, position, id);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (itemSelectedListener != null) {
                    itemSelectedListener.onNothingSelected(parent);
                }
            }
        });
        super.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Clear the selection highlight once the grid loses focus
                if (!hasFocus && selectedView != null) {
                    // Deferred through the view's message queue rather than run inside the focus
                    // callback; the caller's listener then hears onNothingSelected with this grid
                    // as parent.
                    selectedView.post(new Runnable() {
                        @Override
                        public void run() {
                            selectedView.setSelected(false);
                            if (itemSelectedListener != null) {
                                itemSelectedListener.onNothingSelected(GridView.this);
                            }
                        }
                    });
                }
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(v, hasFocus);
                }
            }
        });
    }

    /**
     * Stores the listener only; the wrapper installed in initListeners stays on the superclass and
     * forwards events to it.
     */
    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }


}
