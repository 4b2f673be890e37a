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
 * RecyclerView with a load-more footer, shown through an LRecyclerViewAdapter. Scrolling to the
 * last row calls the load-more listener; refreshComplete ends the load. Every caller turns
 * pull-to-refresh off, so the refresh header it is handed is never shown. Inside a CustomScrollView,
 * setNotAllowParentScroll(true) keeps the gestures in this list until it reaches its top or bottom
 * edge, where they go back to the scroll view.
 */
public class LRecyclerView extends RecyclerView {

    private boolean mLoadMoreEnabled = true;
    private boolean mLoadingData = false;
    private boolean isNoMore = false;

    private OnLoadMoreListener mLoadMoreListener;

    private LoadMoreFooter mLoadMoreFooter;
    private LRecyclerViewAdapter mWrapAdapter;

    private CustomScrollView mScrollView;
    private boolean mNotAllowParentScroll = false;

    private float mLastParentY = -1;

    public LRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadMoreFooter = new LoadMoreFooter(context);
    }

    public void setAdapter(LRecyclerViewAdapter adapter) {
        mWrapAdapter = adapter;
        mWrapAdapter.setLoadMoreFooter(mLoadMoreFooter);
        mWrapAdapter.setLoadMoreEnabled(mLoadMoreEnabled);
        super.setAdapter(adapter);
    }

    public void setRefreshHeader(ArrowRefreshHeader refreshHeader) {
    }

    /**
     * Every caller passes false: the list has no pull-to-refresh, so this, setRefreshHeader and
     * setHeaderViewColor do nothing.
     */
    public void setPullRefreshEnabled(boolean enabled) {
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
     * Ends a page load. The count is the number of rows the caller now shows.
     */
    public void refreshComplete(int pageSize) {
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

    public void setHeaderViewColor(int indicatorColor, int hintColor, int backgroundColor) {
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

    /**
     * The first row is in view from its top. (canScrollVertically estimates from row heights and
     * is misled by the 0 high footer row.)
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
                    // At an edge the gesture goes back to the scroll view.
                    boolean atTop = dy > 0 && isAtTop();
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
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || mLoadMoreListener == null || !mLoadMoreEnabled
                || mLoadingData || isNoMore) {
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
