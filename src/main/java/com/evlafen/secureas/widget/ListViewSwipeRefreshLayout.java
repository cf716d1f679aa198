package com.evlafen.secureas.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The pull-to-refresh container of the tabs, usable from layouts.
 */
public class ListViewSwipeRefreshLayout extends SwipeRefreshLayout {

    public ListViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
