package com.zendevo.kuaiba.widget.lrecycler.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row that swipes sideways to reveal a menu. The first child is the content and fills the
 * row; the other children are the menu, laid out beside it (on the right for a left swipe). Only
 * one row is open at a time: touching another row closes it, and in iOS mode that touch does
 * nothing else. A tap on the open content or on the menu closes the row (the menu's own click
 * still runs).
 */
public class SwipeMenuView extends ViewGroup {

    private static SwipeMenuView sOpenView;

    private boolean isIos = true;
    private boolean isLeftSwipe = true;

    private int mMenuWidth;
    private int mTouchSlop;
    private float mDownX, mDownY, mLastX;
    private boolean isDragging;
    private boolean isBlocking;
    private boolean isDownOnMenu;

    public SwipeMenuView(Context context) {
        this(context, null);
    }

    public SwipeMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuView setIos(boolean ios) {
        isIos = ios;
        return this;
    }

    public SwipeMenuView setLeftSwipe(boolean leftSwipe) {
        isLeftSwipe = leftSwipe;
        return this;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        measureChildWithMargins(content, widthMeasureSpec, getPaddingLeft() + getPaddingRight(),
                heightMeasureSpec, getPaddingTop() + getPaddingBottom());
        MarginLayoutParams contentLp = (MarginLayoutParams) content.getLayoutParams();
        int contentHeight = content.getMeasuredHeight() + contentLp.topMargin + contentLp.bottomMargin;
        int contentWidth = content.getMeasuredWidth() + contentLp.leftMargin + contentLp.rightMargin;

        // Menu children are as high as the content.
        mMenuWidth = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
            int widthSpec = getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width);
            int heightSpec = MeasureSpec.makeMeasureSpec(
                    Math.max(0, contentHeight - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);
            menu.measure(widthSpec, heightSpec);
            mMenuWidth += menu.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }
        setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                contentHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        View content = getChildAt(0);
        MarginLayoutParams contentLp = (MarginLayoutParams) content.getLayoutParams();
        int contentLeft = getPaddingLeft() + contentLp.leftMargin;
        content.layout(contentLeft, top + contentLp.topMargin,
                contentLeft + content.getMeasuredWidth(), top + contentLp.topMargin + content.getMeasuredHeight());

        int right = contentLeft + content.getMeasuredWidth() + contentLp.rightMargin;
        int left = getPaddingLeft();
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
            int width = menu.getMeasuredWidth();
            if (isLeftSwipe) {
                menu.layout(right + lp.leftMargin, top + lp.topMargin,
                        right + lp.leftMargin + width, top + lp.topMargin + menu.getMeasuredHeight());
                right += lp.leftMargin + width + lp.rightMargin;
            } else {
                menu.layout(left - lp.rightMargin - width, top + lp.topMargin,
                        left - lp.rightMargin, top + lp.topMargin + menu.getMeasuredHeight());
                left -= lp.leftMargin + width + lp.rightMargin;
            }
        }
    }

    private boolean isOpen() {
        return getScrollX() != 0;
    }

    private void open() {
        scrollTo(isLeftSwipe ? mMenuWidth : -mMenuWidth, 0);
        sOpenView = this;
    }

    private void close() {
        scrollTo(0, 0);
        if (sOpenView == this) {
            sOpenView = null;
        }
    }

    /**
     * Whether x (in this view's coordinates) is over the visible menu.
     */
    private boolean isOnMenu(float x) {
        return isLeftSwipe ? x > getWidth() - getScrollX() : x < -getScrollX();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            isDragging = false;
            isBlocking = false;
            mDownX = mLastX = ev.getRawX();
            mDownY = ev.getRawY();
            isDownOnMenu = isOpen() && isOnMenu(ev.getX());
            if (sOpenView != null && sOpenView != this) {
                sOpenView.close();
                isBlocking = isIos;
            }
        }
        if (isBlocking) {
            return true;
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
                    int min = isLeftSwipe ? 0 : -mMenuWidth;
                    int max = isLeftSwipe ? mMenuWidth : 0;
                    scrollTo(Math.max(min, Math.min(max, scrollX)), 0);
                }
                mLastX = ev.getRawX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    if (Math.abs(getScrollX()) > mMenuWidth / 2) {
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
