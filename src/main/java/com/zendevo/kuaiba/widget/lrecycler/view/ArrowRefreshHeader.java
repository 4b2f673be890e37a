package com.zendevo.kuaiba.widget.lrecycler.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull-to-refresh header of LRecyclerView. Its visible height follows the pull; pulled past its
 * full height and released it shows the refreshing state until refreshComplete. The listener hears
 * when the header becomes visible (VISIBLE) and when it is hidden again (GONE).
 */
public class ArrowRefreshHeader extends LinearLayout {

    public interface onLoadingVisible {

        void onVisibility(int visibility);
    }

    public static final int STATE_NORMAL = 0;
    public static final int STATE_RELEASE_TO_REFRESH = 1;
    public static final int STATE_REFRESHING = 2;

    private LinearLayout mContainer;
    private TextView mArrowView;
    private ProgressBar mProgressBar;
    private TextView mStatusTextView;

    private int mState = STATE_NORMAL;
    private int mMeasuredHeight;
    private onLoadingVisible mOnLoadingVisible;

    public ArrowRefreshHeader(Context context, onLoadingVisible onLoadingVisible) {
        super(context);
        mOnLoadingVisible = onLoadingVisible;
        setOrientation(VERTICAL);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(HORIZONTAL);
        mContainer.setGravity(Gravity.CENTER);
        mContainer.setPadding(0, padding, 0, padding);

        mArrowView = new TextView(context);
        mArrowView.setText("↓");
        mArrowView.setTextColor(Color.parseColor("#888888"));
        mContainer.addView(mArrowView);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(View.GONE);
        mContainer.addView(mProgressBar);

        mStatusTextView = new TextView(context);
        mStatusTextView.setText("下拉刷新");
        mStatusTextView.setTextColor(Color.parseColor("#888888"));
        mStatusTextView.setPadding(padding, 0, 0, 0);
        mContainer.addView(mStatusTextView);

        // The content is measured once for its full height, then shown 0 high until pulled.
        mContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mMeasuredHeight = mContainer.getMeasuredHeight();
        addView(mContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    /**
     * Colours as resource ids: the progress indicator, the texts and the background.
     */
    public void setViewColor(int indicatorColor, int hintColor, int backgroundColor) {
        mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), indicatorColor)));
        mArrowView.setTextColor(ContextCompat.getColor(getContext(), hintColor));
        mStatusTextView.setTextColor(ContextCompat.getColor(getContext(), hintColor));
        mContainer.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColor));
    }

    public int getState() {
        return mState;
    }

    private void setState(int state) {
        mState = state;
        mArrowView.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
        if (state == STATE_NORMAL) {
            mArrowView.setText("↓");
            mStatusTextView.setText("下拉刷新");
        } else if (state == STATE_RELEASE_TO_REFRESH) {
            mArrowView.setText("↑");
            mStatusTextView.setText("释放立即刷新");
        } else {
            mStatusTextView.setText("正在刷新...");
        }
    }

    public int getVisibleHeight() {
        return mContainer.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        int oldHeight = getVisibleHeight();
        LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
        lp.height = height;
        mContainer.setLayoutParams(lp);
        if (mOnLoadingVisible != null && (oldHeight == 0) != (height == 0)) {
            mOnLoadingVisible.onVisibility(height > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Follows a pull of delta pixels (negative when pushed back up).
     */
    public void onMove(float delta) {
        if (mState == STATE_REFRESHING || (getVisibleHeight() == 0 && delta <= 0)) {
            return;
        }
        setVisibleHeight((int) delta + getVisibleHeight());
        setState(getVisibleHeight() > mMeasuredHeight ? STATE_RELEASE_TO_REFRESH : STATE_NORMAL);
    }

    /**
     * The finger is lifted: returns true when this starts a refresh. A refreshing header stays at
     * its full height; otherwise it hides again.
     */
    public boolean releaseAction() {
        boolean isOnRefresh = false;
        if (mState == STATE_RELEASE_TO_REFRESH) {
            setState(STATE_REFRESHING);
            isOnRefresh = true;
        }
        setVisibleHeight(mState == STATE_REFRESHING ? mMeasuredHeight : 0);
        return isOnRefresh;
    }

    public void refreshComplete() {
        setVisibleHeight(0);
        setState(STATE_NORMAL);
    }
}
