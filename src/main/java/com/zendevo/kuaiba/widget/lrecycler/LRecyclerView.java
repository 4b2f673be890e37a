package com.zendevo.kuaiba.widget.lrecycler;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendevo.kuaiba.widget.CustomScrollView;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnLoadMoreListener;
import com.zendevo.kuaiba.widget.lrecycler.view.ArrowRefreshHeader;

/**
 * RecyclerView with a pull-to-refresh header and a load-more footer, shown through an
 * LRecyclerViewAdapter. Pulling the top down past the header's height and letting go shows the
 * refreshing header; scrolling to the last row calls the load-more listener. Either state ends with
 * refreshComplete. Inside a CustomScrollView, setNotAllowParentScroll(true) keeps the gestures in
 * this list until it reaches its top or bottom edge, where they go back to the scroll view.
 */
public class LRecyclerView extends RecyclerView {

    private static final float DRAG_RATE = 2.0f;

    private boolean mPullRefreshEnabled = true;
    private boolean mLoadMoreEnabled = true;
    private boolean mLoadingData = false;
    private boolean isNoMore = false;

    private OnLoadMoreListener mLoadMoreListener;

    private ArrowRefreshHeader mRefreshHeader;
    private LoadMoreFooter mLoadMoreFooter;
    private LRecyclerViewAdapter mWrapAdapter;

    private CustomScrollView mScrollView;
    private boolean mNotAllowParentScroll = false;

    private float mLastY = -1;
    private float mLastParentY = -1;

    public LRecyclerView(Context context) {
        this(context, null);
    }

    public LRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRefreshHeader = new ArrowRefreshHeader(context, null);
        mLoadMoreFooter = new LoadMoreFooter(context);
    }

    public void setAdapter(LRecyclerViewAdapter adapter) {
        mWrapAdapter = adapter;
        mWrapAdapter.setRefreshHeader(mRefreshHeader);
        mWrapAdapter.setRefreshHeaderEnabled(mPullRefreshEnabled);
        mWrapAdapter.setLoadMoreFooter(mLoadMoreFooter);
        mWrapAdapter.setLoadMoreEnabled(mLoadMoreEnabled);
        super.setAdapter(adapter);
    }

    public void setRefreshHeader(ArrowRefreshHeader refreshHeader) {
        mRefreshHeader = refreshHeader;
        if (mWrapAdapter != null) {
            mWrapAdapter.setRefreshHeader(refreshHeader);
        }
    }

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
        if (mWrapAdapter != null) {
            mWrapAdapter.setRefreshHeaderEnabled(enabled);
        }
    }

    public void setLoadMoreEnabled(boolean enabled) {
        mLoadMoreEnabled = enabled;
        if (!enabled) {
            mLoadingData = false;
            mLoadMoreFooter.setState(LoadMoreFooter.STATE_NORMAL);
        }
        if (mWrapAdapter != null) {
            mWrapAdapter.setLoadMoreEnabled(enabled);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /**
     * Ends a refresh or a page load. The count is the number of rows the caller now shows.
     */
    public void refreshComplete(int pageSize) {
        if (mRefreshHeader.getState() == ArrowRefreshHeader.STATE_REFRESHING) {
            mRefreshHeader.refreshComplete();
        }
        if (mLoadingData) {
            mLoadingData = false;
            mLoadMoreFooter.setState(isNoMore ? LoadMoreFooter.STATE_NO_MORE : LoadMoreFooter.STATE_NORMAL);
        }
    }

    /**
     * True once the last page is shown: the footer says so and no more loads are asked for.
     */
    public void setNoMore(boolean noMore) {
        mLoadingData = false;
        isNoMore = noMore;
        mLoadMoreFooter.setState(noMore ? LoadMoreFooter.STATE_NO_MORE : LoadMoreFooter.STATE_NORMAL);
    }

    /**
     * Colours as resource ids: progress indicator, hint text, background.
     */
    public void setHeaderViewColor(int indicatorColor, int hintColor, int backgroundColor) {
        mRefreshHeader.setViewColor(indicatorColor, hintColor, backgroundColor);
    }

    /**
     * Colours as resource ids: progress indicator, hint text, background.
     */
    public void setFooterViewColor(int indicatorColor, int hintColor, int backgroundColor) {
        mLoadMoreFooter.setViewColor(indicatorColor, hintColor, backgroundColor);
    }

    /**
     * Texts of the footer while loading and after the last page. This list has no network-error
     * state, so the third text is not shown.
     */
    public void setFooterViewHint(String loading, String noMore, String noNetWork) {
        mLoadMoreFooter.setHints(loading, noMore);
    }

    public void setScrollView(CustomScrollView scrollView) {
        mScrollView = scrollView;
    }

    public void setNotAllowParentScroll(boolean notAllowParentScroll) {
        mNotAllowParentScroll = notAllowParentScroll;
    }

    private boolean isRefreshing() {
        return mRefreshHeader.getState() == ArrowRefreshHeader.STATE_REFRESHING;
    }

    /**
     * The first row is in view from its top. (canScrollVertically estimates from row heights and
     * is misled by the 0 high header and footer rows.)
     */
    private boolean isAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        View first = getChildAt(0);
        return getChildAdapterPosition(first) == 0 && first.getTop() >= getPaddingTop();
    }

    /**
     * The last row (not counting an empty load-more footer) is in view down to its bottom.
     */
    private boolean isAtBottom() {
        if (getChildCount() == 0 || getAdapter() == null) {
            return true;
        }
        View last = getChildAt(getChildCount() - 1);
        int lastRow = getAdapter().getItemCount() - 1 - (mLoadMoreEnabled ? 1 : 0);
        return getChildAdapterPosition(last) >= lastRow && last.getBottom() <= getHeight() - getPaddingBottom();
    }

    /**
     * The refresh header is attached only while the list is at its top.
     */
    private boolean isOnTop() {
        return mRefreshHeader.getParent() != null && isAtTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mNotAllowParentScroll && getParent() != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastParentY = ev.getRawY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dy = ev.getRawY() - mLastParentY;
                    mLastParentY = ev.getRawY();
                    // At an edge the gesture goes back to the scroll view, except a pull at the
                    // top that the refresh header takes.
                    boolean atTop = dy > 0 && isAtTop() && !mPullRefreshEnabled;
                    boolean atBottom = dy < 0 && isAtBottom();
                    if (atTop || atBottom) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        if (mScrollView != null) {
                            mScrollView.setAllowChildViewScroll(false);
                        }
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mPullRefreshEnabled && mWrapAdapter != null && !isRefreshing() && isOnTop()) {
                    mRefreshHeader.onMove(deltaY / DRAG_RATE);
                    if (mRefreshHeader.getVisibleHeight() > 0) {
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (mPullRefreshEnabled && mWrapAdapter != null && !isRefreshing() && isOnTop()) {
                    if (mRefreshHeader.releaseAction()) {
                        isNoMore = false;
                        mLoadMoreFooter.setState(LoadMoreFooter.STATE_NORMAL);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || mLoadMoreListener == null || !mLoadMoreEnabled
                || mLoadingData || isNoMore || isRefreshing()) {
            return;
        }
        if (getChildCount() > 0 && isAtBottom()) {
            mLoadingData = true;
            mLoadMoreFooter.setState(LoadMoreFooter.STATE_LOADING);
            mLoadMoreListener.onLoadMore();
        }
    }

    /**
     * The last row while load-more is on: empty (0 high) until a page is loading or the last page
     * is shown.
     */
    private static class LoadMoreFooter extends LinearLayout {

        static final int STATE_NORMAL = 0;
        static final int STATE_LOADING = 1;
        static final int STATE_NO_MORE = 2;

        private LinearLayout mContent;
        private ProgressBar mProgressBar;
        private TextView mHintView;
        private String mLoadingHint = "正在加载...";
        private String mNoMoreHint = "没有更多了";
        private int mState = STATE_NORMAL;

        LoadMoreFooter(Context context) {
            super(context);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            mContent = new LinearLayout(context);
            mContent.setOrientation(HORIZONTAL);
            mContent.setGravity(Gravity.CENTER);
            mContent.setPadding(0, padding, 0, padding);
            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mContent.addView(mProgressBar);
            mHintView = new TextView(context);
            mHintView.setTextColor(Color.parseColor("#888888"));
            mHintView.setPadding(padding, 0, 0, 0);
            mContent.addView(mHintView);
            addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setState(STATE_NORMAL);
        }

        void setHints(String loading, String noMore) {
            mLoadingHint = loading;
            mNoMoreHint = noMore;
            setState(mState);
        }

        void setViewColor(int indicatorColor, int hintColor, int backgroundColor) {
            mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), indicatorColor)));
            mHintView.setTextColor(ContextCompat.getColor(getContext(), hintColor));
            mContent.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColor));
        }

        void setState(int state) {
            mState = state;
            mContent.setVisibility(state == STATE_NORMAL ? View.GONE : View.VISIBLE);
            mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
            mHintView.setText(state == STATE_LOADING ? mLoadingHint : mNoMoreHint);
        }
    }
}
