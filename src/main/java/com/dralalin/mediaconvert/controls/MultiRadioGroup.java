/*
 * Lays out the group's buttons in a wrapping flow instead of one straight line. onMeasure picks a
 * horizontal or vertical pass from the orientation. That pass measures every child, places it in
 * rows (or columns) that wrap when the next child would cross the far edge, and records its
 * rectangle in childBounds. onLayout then moves each child to its recorded rectangle, so it
 * depends on a measure pass having run for the current children. The horizontal pass keeps the
 * spec width and computes the height, and the vertical pass does the reverse.
 */
package com.dralalin.mediaconvert.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import java.util.HashMap;
import java.util.Map;

public class MultiRadioGroup extends RadioGroup {
    /**
     * Child rectangles in group coordinates, keyed by child view. Each flow pass clears and
     * rebuilds the map, and onLayout reads it.
     */
    private final Map<View, Rect> childBounds = new HashMap<>();

    public MultiRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the group height. A row wraps when the next right edge would pass the spec width
     * less right padding. Each slot is the child's measured width plus a 50 px gap, and the stored
     * rectangle covers that gap too. Example: width 500, no padding, children 200 wide: the first
     * two slots end at 250 and 500, then the third gives 750 > 500 and starts a new row at left 0,
     * ending at 250.
     */
    private int measureHorizontalFlow(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        // Children are offered the inner width and height but keep the parent's measure modes.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth - getPaddingLeft(), MeasureSpec.getMode(widthMeasureSpec));
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize - (getPaddingTop() + getPaddingBottom()), MeasureSpec.getMode(heightMeasureSpec));
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int maxRight = paddingLeft;
        int maxHeight = 0;
        childBounds.clear();
        for(int index = 0, childCount = getChildCount(); index < childCount; index++) {
            View child = getChildAt(index);

            measureChild(child, childWidthMeasureSpec, childHeightMeasureSpec);

            int nextRight = maxRight + child.getMeasuredWidth() + 50;

            // A child too wide for any row still takes the wrap branch, even as the first child;
            // with maxHeight still 0 the top does not move.
            if(nextRight > maxWidth) {
                maxRight = getPaddingLeft();
                // The new row starts below the tallest child of the row just closed.
                paddingTop += maxHeight;
                nextRight = maxRight + child.getMeasuredWidth() + 50;

                // Resetting to this child's height makes the max below count the new row from this
                // child alone.
                maxHeight = child.getMeasuredHeight();
            }
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());

            final int nextBottom = paddingTop + child.getMeasuredHeight();

            // The assignment inside the call gives the rectangle the old left edge, then moves the
            // cursor to this child's right edge.
            childBounds.put(child, new Rect(maxRight, paddingTop, (maxRight = nextRight), nextBottom));
        }
        // Content height is the last row's top plus that row's tallest child plus bottom padding.
        final int measuredHeight = paddingTop + maxHeight + getPaddingBottom();

        // EXACTLY keeps the given size, AT_MOST caps the content height at it, and UNSPECIFIED
        // takes the content height.
        switch(MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY: {
                return heightSize;
            }
            case MeasureSpec.AT_MOST: {
                return Math.min(measuredHeight, heightSize);
            }
            case MeasureSpec.UNSPECIFIED: {
                return measuredHeight;
            }
        }
        return heightSize;
    }

    /**
     * Column version of the horizontal pass. Children stack downward, with no gap, and wrap into a
     * new column when the next bottom would pass the spec height less bottom padding; the group
     * width is returned by the same mode rules. Example: height 300, no padding, children 100
     * tall: bottoms land at 100, 200 and 300, and a fourth gives 400 > 300, so it starts a new
     * column to the right of the widest child so far.
     */
    private int measureVerticalFlow(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom();
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize - (getPaddingLeft() + getPaddingRight()), MeasureSpec.getMode(widthMeasureSpec));
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight - getPaddingTop(), MeasureSpec.getMode(heightMeasureSpec));
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int maxBottom = paddingTop;
        int maxWidth = 0;
        childBounds.clear();
        for(int index = 0, childCount = getChildCount(); index < childCount; index++) {
            View child = getChildAt(index);

            measureChild(child, childWidthMeasureSpec, childHeightMeasureSpec);

            int nextBottom = maxBottom + child.getMeasuredHeight();

            if(nextBottom > maxHeight) {
                maxBottom = getPaddingTop();
                paddingLeft += maxWidth;
                nextBottom = maxBottom + child.getMeasuredHeight();

                maxWidth = child.getMeasuredWidth();
            }
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());

            final int nextRight = paddingLeft + child.getMeasuredWidth();

            // maxBottom advances to this child's bottom only after the rectangle has taken the old
            // top.
            childBounds.put(child, new Rect(paddingLeft, maxBottom, nextRight, (maxBottom = nextBottom)));
        }
        final int measuredWidth = paddingLeft + maxWidth + getPaddingRight();

        switch(MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY: {
                return widthSize;
            }
            case MeasureSpec.AT_MOST: {
                return Math.min(measuredWidth, widthSize);
            }
            case MeasureSpec.UNSPECIFIED: {
                return measuredWidth;
            }
        }
        return widthSize;
    }

    /**
     * Ignores the bounds passed in and places each child at the rectangle recorded by the last
     * measure pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for(int index = 0, childCount = getChildCount(); index < childCount; index++) {
            View child = getChildAt(index);

            final Rect bounds = childBounds.get(child);

            child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /**
     * Only the flow axis is computed: horizontal keeps the full spec width, vertical the full spec
     * height, and any other orientation keeps both spec sizes without running a pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int measuredWidth;
        final int measuredHeight;
        switch(getOrientation()) {
            case HORIZONTAL: {
                measuredWidth = widthSize;
                measuredHeight = measureHorizontalFlow(widthMeasureSpec, heightMeasureSpec);
                break;
            }
            case VERTICAL: {
                measuredWidth = measureVerticalFlow(widthMeasureSpec, heightMeasureSpec);
                measuredHeight = heightSize;
                break;
            }
            default: {
                measuredWidth = widthSize;
                measuredHeight = heightSize;
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
