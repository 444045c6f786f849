package com.ixdelin.mobile.module.common.utils;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

/**
 * The "page / pages" indicator of the paged product lists, and the scroll checks that decide
 * whether it (and loading more) is offered.
 */
public class PageIndicatorUtils {

    /**
     * Shows the page of the last visible row out of the pages of the whole list: row 20 of 40
     * with 15 a page shows "2/3".
     */
    public static void updatePageText(TextView view, int lastVisiblePosition, int totalCount, int pageSize) {
        if (pageSize <= 0) {
            return;
        }
        int pages = Math.max(1, (totalCount + pageSize - 1) / pageSize);
        int page = Math.min(pages, Math.max(0, lastVisiblePosition) / pageSize + 1);
        view.setText(page + "/" + pages);
    }

    /** True when the list's content is longer than the list, so that it can scroll. */
    public static boolean isScrollable(RecyclerView recyclerView) {
        return recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    /** True when the list cannot scroll further down. */
    public static boolean reachedBottom(RecyclerView recyclerView) {
        return !recyclerView.canScrollVertically(1);
    }
}
