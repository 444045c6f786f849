/*
 * Item decoration that treats runs of consecutive rows with equal header ids as sections:
 * getItemOffsets pushes the first row of each section down by its header's height, and onDrawOver
 * paints headers into that space and pins the topmost child's header at the top. Header holders
 * are built once per id through the header adapter, measured to the list's inner width and cached
 * in a map. A header made while the list still has no width is not cached and is rebuilt on the
 * next call.
 */
package com.ixdelin.mobile.module.common.widget.sticky;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a section header above the first row of each section (leaving room for it) and keeps the
 * header of the top row's section stuck to the top of the list, pushed up by the next section's
 * header as that one arrives.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final RecyclerView.Adapter adapter;
    private final RecyclerView recyclerView;
    private final StickyHeaderAdapter headerAdapter;
    /**
     * Keyed by header id: each holder is bound once, from the first position asked for with that
     * id.
     */
    private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();

    StickyHeaderDecoration(RecyclerView.Adapter adapter, RecyclerView recyclerView, StickyHeaderAdapter headerAdapter) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.headerAdapter = headerAdapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && isFirstInSection(position)) {
            outRect.top = getHeader(position).itemView.getHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Child 0 always gets a header, the pinned one; other children only when they start a
            // section.
            if (position == RecyclerView.NO_POSITION || (i > 0 && !isFirstInSection(position))) {
                continue;
            }
            View header = getHeader(position).itemView;
            // Places the header just above its row, in the gap that getItemOffsets left.
            int top = child.getTop() - header.getHeight();
            if (i == 0) {
                // Clamped to 0 so the top section's header stays pinned after its first row has
                // scrolled off.
                top = Math.max(0, top);
                int next = nextSectionTop(parent, i, headerAdapter.getHeaderId(position));
                // Example with header height 40: a pinned top of 0 and the next section's row at
                // 70 give 70 - 40 = 30 < 40, so top becomes 70 - 80 = -10, pushed up as the next
                // header arrives.
                if (next != Integer.MIN_VALUE && next - header.getHeight() < top + header.getHeight()) {
                    top = next - 2 * header.getHeight();
                }
            }
            canvas.save();
            // Shifted by the child's left so the header lines up with its row.
            canvas.translate(child.getLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    /** The top of the first row below child index that starts another section, if one shows. */
    private int nextSectionTop(RecyclerView parent, int index, long headerId) {
        for (int i = index + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && headerAdapter.getHeaderId(position) != headerId) {
                return child.getTop();
            }
        }
        // MIN_VALUE marks that no row of another section shows below.
        return Integer.MIN_VALUE;
    }

    private boolean isFirstInSection(int position) {
        // Position 0 always starts a section; positions at or past the adapter's count never do.
        return position == 0 || (position < adapter.getItemCount()
                && headerAdapter.getHeaderId(position) != headerAdapter.getHeaderId(position - 1));
    }

    @SuppressWarnings("unchecked")
    private RecyclerView.ViewHolder getHeader(int position) {
        long id = headerAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(id);
        if (holder == null) {
            // Created with the list as parent but not added to it, so it is measured and laid out
            // here by hand for draw() to work.
            holder = headerAdapter.onCreateHeaderViewHolder(recyclerView);
            headerAdapter.onBindHeaderViewHolder(holder, position);
            View header = holder.itemView;
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Width is fixed to the list's inner width; height is left unspecified so a
            // wrap-content header takes its natural height.
            int width = recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            header.measure(ViewGroup.getChildMeasureSpec(widthSpec, 0, header.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(heightSpec, 0, header.getLayoutParams().height));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            // measured again once the list has its width
            if (width > 0) {
                headers.put(id, holder);
            }
        }
        return holder;
    }
}
