package com.zendevo.kuaiba.widget.lrecycler.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row that swipes left to reveal a menu. The first child is the content and fills the row;
 * the other children are the menu, laid out on its right. Only one row is open at a time: touching
 * another row closes it. A tap on the open content or on the menu closes the row (the menu's own
 * click still runs).
 */
public class SwipeMenuView extends ViewGroup {

    private static SwipeMenuView sOpenView;

    private int mMenuWidth;
    private int mTouchSlop;
    private float mDownX, mDownY, mLastX;
    private boolean isDragging;
    private boolean isDownOnMenu;

    public SwipeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The only caller asks for a left swipe without the iOS mode (a touch on another row closes
     * the open one and still goes on), which is all this row does.
     */
    public SwipeMenuView setIos(boolean ios) {
        return this;
    }

    public SwipeMenuView setLeftSwipe(boolean leftSwipe) {
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int contentHeight = content.getMeasuredHeight();

        // Menu children are as high as the content.
        mMenuWidth = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            menu.measure(getChildMeasureSpec(widthMeasureSpec, 0, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            mMenuWidth += menu.getMeasuredWidth();
        }
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(right, 0, right + child.getMeasuredWidth(), child.getMeasuredHeight());
            right += child.getMeasuredWidth();
        }
    }

    private boolean isOpen() {
        return getScrollX() != 0;
    }

    private void open() {
        scrollTo(mMenuWidth, 0);
        sOpenView = this;
    }

    private void close() {
        scrollTo(0, 0);
        if (sOpenView == this) {
            sOpenView = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            isDragging = false;
            mDownX = mLastX = ev.getRawX();
            mDownY = ev.getRawY();
            // Over the visible menu?
            isDownOnMenu = isOpen() && ev.getX() > getWidth() - getScrollX();
            if (sOpenView != null && sOpenView != this) {
                sOpenView.close();
            }
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && isDownOnMenu && !isDragging) {
            close();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A tap on the content of an open row only closes it.
                return isOpen() && !isDownOnMenu;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getRawY() - mDownY)) {
                    isDragging = true;
                    mLastX = ev.getRawX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!isDragging && Math.abs(ev.getRawX() - mDownX) > mTouchSlop
                        && Math.abs(ev.getRawX() - mDownX) > Math.abs(ev.getRawY() - mDownY)) {
                    isDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (isDragging) {
                    int scrollX = getScrollX() + (int) (mLastX - ev.getRawX());
                    scrollTo(Math.max(0, Math.min(mMenuWidth, scrollX)), 0);
                }
                mLastX = ev.getRawX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    if (getScrollX() > mMenuWidth / 2) {
                        open();
                    } else {
                        close();
                    }
                } else if (isOpen()) {
                    close();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }
}
