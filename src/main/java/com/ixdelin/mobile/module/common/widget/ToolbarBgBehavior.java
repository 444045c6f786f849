package com.ixdelin.mobile.module.common.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * The coloured block behind the toolbar and the first area (set as its layout_behavior in a
 * CoordinatorLayout): it moves up with the content as that scrolls, until it is out of sight.
 */
public class ToolbarBgBehavior extends CoordinatorLayout.Behavior<View> {
    private int offset;

    public ToolbarBgBehavior() {
    }

    public ToolbarBgBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View directTarget,
                                       @NonNull View target, int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        offset = Math.max(0, offset + dyConsumed);
        child.setTranslationY(-Math.min(offset, child.getHeight()));
    }

    /** Back to its place at the top (the content was moved back to its top). */
    public void reset(View view) {
        offset = 0;
        view.setTranslationY(0);
    }
}
