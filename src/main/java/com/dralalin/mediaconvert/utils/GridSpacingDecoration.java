/*
 * Adds spacing to the items of a RecyclerView grid with spanCount columns. The horizontal gap is
 * split so every item gives up the same total width, and includeEdge adds the outer margins as
 * well.
 */
package com.dralalin.mediaconvert.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        // Example with spanCount 3 and spacing 30: with includeEdge, columns 0, 1 and 2 get
        // left/right of 30/10, 20/20 and 10/30, each 40 in total. Without it they get 0/20, 10/10
        // and 20/0, each 20 in total.
        int column = position % this.spanCount;

        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // With edges only the first row gets a top margin and every row gets a bottom one;
            // without edges every row except the first gets a top gap, so gaps fall only between
            // rows.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
