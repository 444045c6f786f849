package com.ixdelin.mobile.module.common.widget.magicindicator;

import android.animation.ArgbEvaluator;
import android.content.Context;

import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * A tab title that grows to full size and blends to the selected colour as its page scrolls in,
 * and shrinks (to 85%) and blends back to the normal colour as its page scrolls out.
 */
public class ScaleTransitionPagerTitleView extends SimplePagerTitleView {
    private static final float MIN_SCALE = 0.85f;
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    public ScaleTransitionPagerTitleView(Context context) {
        super(context);
    }

    private void show(float selectedPercent) {
        float scale = MIN_SCALE + (1f - MIN_SCALE) * selectedPercent;
        setScaleX(scale);
        setScaleY(scale);
        setTextColor((Integer) evaluator.evaluate(selectedPercent, normalColor, selectedColor));
    }

    @Override
    public void onSelected(int index, int totalCount) {
        super.onSelected(index, totalCount);
        show(1f);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        super.onDeselected(index, totalCount);
        show(0f);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        show(1f - leavePercent);
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        show(enterPercent);
    }
}
