package com.zendevo.kuaiba.widget.lrecycler;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid of spanCount columns whose vertical scrolling can be turned off, for a grid shown inside a
 * page that scrolls as a whole.
 */
public class CustomLinearLayoutManager extends GridLayoutManager {

    private boolean isScrollEnabled = true;

    public CustomLinearLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        return isScrollEnabled && super.canScrollVertically();
    }
}
