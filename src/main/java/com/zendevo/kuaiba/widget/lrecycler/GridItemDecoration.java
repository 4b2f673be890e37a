/*
 * Builder turns dimension and colour resources into pixels and a colour, and build fixes them in
 * the decoration. getItemOffsets reserves room beside and under each cell, and onDraw fills
 * exactly those reserved strips with the paint, so the lines sit in the gaps rather than over cell
 * content. The list must use a GridLayoutManager, because the offsets cast both the manager and
 * the row layout params to its types.
 */
package com.zendevo.kuaiba.widget.lrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Dividers between the cells of a grid: a horizontal line of the horizontal size under each cell
 * and a vertical line of the vertical size between columns. Rows that span the full width (headers
 * and footers) get none.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int mHorizontal;
    private final int mVertical;
    private final Paint mPaint;

    private GridItemDecoration(int horizontal, int vertical, int color) {
        mHorizontal = horizontal;
        mVertical = vertical;
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // This cast fails for any other layout manager. The span count is the number of columns.
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // Full-width rows get no offsets, so onDraw finds nothing to fill for them. These include
        // the header and footer rows that LRecyclerViewAdapter spans across the grid.
        if (lp.getSpanSize() == spanCount) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // Every column gives up the same width, so the cells stay equally wide.
        int column = lp.getSpanIndex();
        // Example with 3 columns and mVertical 30: column 0 gets left 0 and right 20, column 1
        // gets 10 and 10, column 2 gets 20 and 0. Each cell loses 20 px, and each gap between
        // neighbours is 20+10 or 10+20 = 30.
        int left = column * mVertical / spanCount;
        int right = mVertical - (column + 1) * mVertical / spanCount;
        outRect.set(left, 0, right, mHorizontal);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int left = layoutManager.getDecoratedLeft(child);
            int right = layoutManager.getDecoratedRight(child);
            int bottom = layoutManager.getDecoratedBottom(child);
            // Each strip is drawn only where the decorated bounds reach past the child, that is,
            // where getItemOffsets left a non-zero gap.
            if (bottom > child.getBottom()) {
                c.drawRect(left, child.getBottom(), right, bottom, mPaint);
            }
            if (left < child.getLeft()) {
                c.drawRect(left, child.getTop(), child.getLeft(), child.getBottom(), mPaint);
            }
            if (right > child.getRight()) {
                c.drawRect(child.getRight(), child.getTop(), right, child.getBottom(), mPaint);
            }
        }
    }

    public static class Builder {

        private Context mContext;
        private int mHorizontal = 0;
        private int mVertical = 0;
        /**
         * A setter left uncalled keeps 0: no gap on that side, and colour 0 is a fully transparent
         * paint.
         */
        private int mColor = 0;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setHorizontal(@DimenRes int horizontal) {
            // Resource ids are turned into whole pixels at once, so the decoration itself keeps no
            // context.
            mHorizontal = mContext.getResources().getDimensionPixelSize(horizontal);
            return this;
        }

        public Builder setVertical(@DimenRes int vertical) {
            mVertical = mContext.getResources().getDimensionPixelSize(vertical);
            return this;
        }

        public Builder setColorResource(@ColorRes int color) {
            mColor = ContextCompat.getColor(mContext, color);
            return this;
        }

        public GridItemDecoration build() {
            return new GridItemDecoration(mHorizontal, mVertical, mColor);
        }
    }
}
