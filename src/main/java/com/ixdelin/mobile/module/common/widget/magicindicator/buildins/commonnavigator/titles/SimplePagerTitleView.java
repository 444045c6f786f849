/*
 * Centred, single-line tab title with 10 dp padding left and right, cut with an ellipsis at the
 * end. onSelected and onDeselected set the view's selected state and swap the text colour; each
 * colour setter repaints only when the view's selected state matches that colour. Scroll progress
 * through onLeave and onEnter is ignored, so the colour switches at once.
 */
package com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.UIUtil;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * A one-line tab title in the normal colour, and in the selected colour while its tab is
 * selected.
 */
public class SimplePagerTitleView extends TextView implements IPagerTitleView {
    /**
     * Both start at 0, which as a colour int is fully transparent, until set.
     */
    protected int normalColor;
    protected int selectedColor;

    public SimplePagerTitleView(Context context) {
        super(context, null);
        setGravity(Gravity.CENTER);
        int padding = UIUtil.dip2px(context, 10);
        setPadding(padding, 0, padding, 0);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        // Goes by the view's selected state, so a normal colour set while selected shows only
        // after onDeselected.
        if (!isSelected()) {
            setTextColor(normalColor);
        }
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        if (isSelected()) {
            setTextColor(selectedColor);
        }
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setSelected(true);
        setTextColor(selectedColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setSelected(false);
        setTextColor(normalColor);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
    }
}
