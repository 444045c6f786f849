package com.ixdelin.mobile.module.common.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Empty space around each row of a RecyclerView, in pixels, given in the order top, right,
 * bottom, left: (0, 0, 8, 0) leaves 8 px under each row, (0, 2, 2, 0) leaves 2 px to the right of
 * and under each grid cell.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int top;
    private final int right;
    private final int bottom;
    private final int left;

    public SpaceItemDecoration(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(left, top, right, bottom);
    }
}
