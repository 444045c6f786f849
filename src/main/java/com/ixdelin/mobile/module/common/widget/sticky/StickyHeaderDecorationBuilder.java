/*
 * Fluent builder: each setter stores one argument and returns the builder, and build passes the
 * three values to the package-private StickyHeaderDecoration constructor, which code outside the
 * package cannot call.
 */
package com.ixdelin.mobile.module.common.widget.sticky;

import android.support.v7.widget.RecyclerView;

/**
 * Builds a StickyHeaderDecoration for a list's adapter from its header adapter.
 */
public class StickyHeaderDecorationBuilder {
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private StickyHeaderAdapter headerAdapter;

    public StickyHeaderDecorationBuilder setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public StickyHeaderDecorationBuilder setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public StickyHeaderDecorationBuilder setHeaderAdapter(StickyHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        return this;
    }

    /**
     * Unset values are passed as null; each call makes a new decoration.
     */
    public StickyHeaderDecoration build() {
        return new StickyHeaderDecoration(adapter, recyclerView, headerAdapter);
    }
}
