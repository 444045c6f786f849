/*
 * Builds its children in code: a HorizontalScrollView holding the title row, with the indicator
 * layer stacked over it. rebuild recreates the titles and the indicator whenever the adapter is
 * replaced or reports new data. Each layout then records every title's bounds and text extent in
 * positions and hands them to the indicator. The page callbacks drive the title transitions, the
 * indicator and the scroll position, sharing currentIndex and scrollState.
 */
package com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.widget.magicindicator.abs.IPagerNavigator;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling row of tab titles with an indicator under them, built by a
 * CommonNavigatorAdapter. The selected title is scrolled into view so that it sits at the scroll
 * pivot (0 = left edge, 0.5 = centre of the strip).
 */
public class CommonNavigator extends FrameLayout implements IPagerNavigator {
    private final HorizontalScrollView scrollView;
    private final LinearLayout titleContainer;
    private final FrameLayout indicatorContainer;
    /**
     * This list is filled only in onLayout, so it stays empty until the first layout after a
     * rebuild. scrollToIndex ignores indices it does not yet cover.
     */
    private final List<PositionData> positions = new ArrayList<>();
    private CommonNavigatorAdapter adapter;
    private IPagerIndicator indicator;
    /**
     * With 0.5, a title whose centre is at 600 px in a 400 px wide strip is scrolled to 400, which
     * puts it in the middle.
     */
    private float scrollPivotX = 0.5f;
    private int currentIndex;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public CommonNavigator(Context context) {
        super(context);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the content to the strip's width when the titles together are
        // narrower than the strip.
        scrollView.setFillViewport(true);
        FrameLayout content = new FrameLayout(context);
        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        indicatorContainer = new FrameLayout(context);
        content.addView(titleContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        content.addView(indicatorContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollView.addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScrollPivotX(float scrollPivotX) {
        this.scrollPivotX = scrollPivotX;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        if (this.adapter == adapter) {
            return;
        }
        // Unregistering keeps later changes in the old adapter from rebuilding this strip.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    @Override
    public void notifyDataSetChanged() {
        rebuild();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private void rebuild() {
        titleContainer.removeAllViews();
        indicatorContainer.removeAllViews();
        indicator = null;
        int count = count();
        // With no adapter or no pages, the strip stays empty and indicator stays null, which the
        // page callbacks check before using it.
        if (count == 0) {
            return;
        }
        // Keeps the selection inside a shrunken list: a selection of 5 with 3 pages becomes 2.
        if (currentIndex >= count) {
            currentIndex = count - 1;
        }
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = adapter.getTitleView(getContext(), i);
            // Titles that are not Views are skipped. applySelection and onPageScrolled cast each
            // child back to IPagerTitleView.
            if (title instanceof View) {
                titleContainer.addView((View) title,
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator instanceof View) {
            indicatorContainer.addView((View) indicator,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        applySelection();
        // The next layout pass fills positions for the new titles.
        requestLayout();
    }

    private void applySelection() {
        int count = titleContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = (IPagerTitleView) titleContainer.getChildAt(i);
            if (i == currentIndex) {
                title.onSelected(i, count);
            } else {
                title.onDeselected(i, count);
            }
        }
        if (indicator != null) {
            indicator.onPageSelected(currentIndex);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        positions.clear();
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View child = titleContainer.getChildAt(i);
            PositionData data = new PositionData();
            data.left = child.getLeft();
            data.top = child.getTop();
            data.right = child.getRight();
            data.bottom = child.getBottom();
            int contentWidth = child.getWidth();
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                // For a text title, the content extent is the drawn text's width, centred on the
                // title's horizontalCenter(). If that centre is 250 and the text is 40 px wide,
                // the content spans 230 to 270.
                contentWidth = (int) text.getPaint().measureText(text.getText().toString());
            }
            data.contentLeft = data.horizontalCenter() - contentWidth / 2;
            data.contentRight = data.contentLeft + contentWidth;
            positions.add(data);
        }
        if (indicator != null) {
            indicator.onPositionDataProvide(positions);
        }
        // While the pager is dragging or settling, onPageScrolled sets the scroll position. Layout
        // snaps to the selected title only when the pager is idle.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            scrollToIndex(currentIndex, 0f);
        }
    }

    private void scrollToIndex(int index, float offset) {
        if (index < 0 || index >= positions.size()) {
            return;
        }
        PositionData current = positions.get(index);
        float center = current.horizontalCenter();
        // Mid-swipe, the scroll target slides between the two titles' centres. At offset 0.25,
        // moving from a centre of 100 toward one of 300, it aims at 150.
        if (offset > 0 && index + 1 < positions.size()) {
            center += (positions.get(index + 1).horizontalCenter() - center) * offset;
        }
        // Subtracting pivot times the strip width puts the target point at the pivot.
        // HorizontalScrollView clamps the result to its scroll range.
        scrollView.scrollTo((int) (center - getWidth() * scrollPivotX), 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int count = titleContainer.getChildCount();
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        // The page being left gets onLeave and the next page gets onEnter, both with the same
        // positionOffset. leftToRight is passed as true in both calls.
        if (position >= 0 && position < count) {
            ((IPagerTitleView) titleContainer.getChildAt(position)).onLeave(position, count, positionOffset, true);
        }
        if (position + 1 < count) {
            ((IPagerTitleView) titleContainer.getChildAt(position + 1)).onEnter(position + 1, count, positionOffset, true);
        }
        scrollToIndex(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // The position is used as given. An index outside the titles leaves every title
        // deselected, and scrollToIndex ignores it.
        currentIndex = position;
        applySelection();
        scrollToIndex(position, 0f);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Recorded so that onLayout knows whether a swipe is under way.
        scrollState = state;
        if (indicator != null) {
            indicator.onPageScrollStateChanged(state);
        }
    }
}
