/*
 * Draws count dots centred in its bounds and lights the one at index current. Callers push the
 * page count through setCount and the selected page through setCurrent, and each of them redraws.
 * setCount also asks for a new layout, because onMeasure derives the width from count.
 */
package com.ixdelin.mobile.module.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixdelin.mobile.module.common.R;

/**
 * The row of dots under a banner pager: one dot a page, the current page's dot lit. Hidden
 * while there are fewer than two pages.
 */
public class Indicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int normalColor;
    private final int selectedColor;
    private final float radius;
    private final float spacing;
    private int count;
    private int current;

    public Indicator(Context context) {
        this(context, null);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // radius is 3 dp and spacing is the 8 dp distance from centre to centre. At density 2 that
        // gives 6 px dots 16 px apart, with a 4 px gap between them.
        radius = 3 * density;
        spacing = 8 * density;
        normalColor = context.getResources().getColor(R.color.indicator_normal);
        selectedColor = context.getResources().getColor(R.color.indicator_selected);
    }

    public void setCount(int count) {
        this.count = count;
        // When the page list shrinks, current could point past the last dot, so the selection
        // falls back to the first page.
        if (current >= count) {
            current = 0;
        }
        setVisibility(count > 1 ? VISIBLE : GONE);
        requestLayout();
        invalidate();
    }

    public void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is count diameters plus count-1 gaps of (spacing - diameter). For 3 dots at
        // radius 6 and spacing 16 that is 36 + 2*4 = 44 px, plus padding. Math.max keeps a zero
        // count from adding a negative gap.
        int width = (int) (count * 2 * radius + Math.max(0, count - 1) * (spacing - 2 * radius))
                + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 0) {
            return;
        }
        float total = count * 2 * radius + (count - 1) * (spacing - 2 * radius);
        // x starts at the first dot's centre: half the leftover width plus one radius. Each
        // following centre sits spacing further right.
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : normalColor);
            canvas.drawCircle(x, y, radius, paint);
            x += spacing;
        }
    }
}
