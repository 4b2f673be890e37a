package com.zendevo.kuaiba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scrolls and, while child scrolling is allowed, leaves the touch
 * stream to the lists inside it.
 */
public class CustomScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;

    private boolean allowChildViewScroll = false;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void setAllowChildViewScroll(boolean allowChildViewScroll) {
        this.allowChildViewScroll = allowChildViewScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The scroll view always follows the gesture, so it can take it over in the middle once
        // child scrolling is turned off again.
        boolean intercept = super.onInterceptTouchEvent(ev);
        return !allowChildViewScroll && intercept;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
