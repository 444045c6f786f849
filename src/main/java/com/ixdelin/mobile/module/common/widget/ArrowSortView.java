/*
 * Draws two stacked triangles, an up arrow over a down arrow, and paints the one that matches the
 * current sort state in the selected colour and the other in the normal colour. reset,
 * showAscending and showDescending set the state and invalidate, so onDraw repaints with the new
 * colours; onMeasure asks for 8 by 12 dp plus padding.
 */
package com.ixdelin.mobile.module.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixdelin.mobile.module.common.R;

/**
 * The two small arrows beside a sort label: the up arrow lit for ascending, the down arrow lit
 * for descending, both dim when the sort is not in use.
 */
public class ArrowSortView extends View {
    /**
     * Only the state decides which arrow is lit; STATE_NONE leaves both in normalColor.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_ASCENDING = 1;
    private static final int STATE_DESCENDING = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int state = STATE_NONE;
    private int normalColor;
    private int selectedColor;

    public ArrowSortView(Context context) {
        this(context, null);
    }

    public ArrowSortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalColor = context.getResources().getColor(R.color.sort_arrow_normal);
        selectedColor = context.getResources().getColor(R.color.sort_arrow_selected);
        paint.setStyle(Paint.Style.FILL);
    }

    public void reset() {
        setState(STATE_NONE);
    }

    public void showAscending() {
        setState(STATE_ASCENDING);
    }

    public void showDescending() {
        setState(STATE_DESCENDING);
    }

    private void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // An exact parent spec wins and an at-most spec caps the size; an unspecified spec gives
        // the wanted 8 dp (or 12 dp) plus padding.
        int width = resolveSize((int) (8 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (12 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float middle = (top + bottom) / 2;
        // The gap is a twelfth of the inner height: at 12 dp tall on a density-2 screen the inner
        // height is 24 px and gap is 2 px, so the up arrow's base sits at 10 px and the down
        // arrow's at 14 px, leaving 4 px between them.
        float gap = (bottom - top) / 12;

        paint.setColor(state == STATE_ASCENDING ? selectedColor : normalColor);
        path.reset();
        path.moveTo((left + right) / 2, top);
        path.lineTo(right, middle - gap);
        path.lineTo(left, middle - gap);
        path.close();
        canvas.drawPath(path, paint);

        paint.setColor(state == STATE_DESCENDING ? selectedColor : normalColor);
        path.reset();
        path.moveTo(left, middle + gap);
        path.lineTo(right, middle + gap);
        path.lineTo((left + right) / 2, bottom);
        path.close();
        canvas.drawPath(path, paint);
    }
}
