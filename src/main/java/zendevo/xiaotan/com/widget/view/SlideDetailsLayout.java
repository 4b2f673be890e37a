/*
 * Stacks its children one layout-height apart and moves all of them together by one shared
 * vertical translation, offset. The offset runs from 0, where the first panel shows, to minus the
 * height, where the second shows. onInterceptTouchEvent takes a vertical drag only when the
 * visible panel can scroll no further that way. onTouchEvent then follows the finger and, on
 * release, hands off to slideTo. slideTo animates offset to 0 or minus the height, and only then
 * records the new status and tells the listener. onLayout puts an open, idle layout back at minus
 * the height after a size change.
 */
package zendevo.xiaotan.com.widget.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two panels, each as tall as the layout: the first shows, the second waits below it. Dragging up
 * at the bottom of the first panel slides the second one in (OPEN); dragging down at the top of
 * the second slides back (CLOSE).
 */
public class SlideDetailsLayout extends ViewGroup {

    public enum Status {
        OPEN, CLOSE
    }

    public interface OnSlideDetailsListener {
        void onStatucChanged(SlideDetailsLayout.Status status);
    }

    /**
     * Length in milliseconds of each animated slide that slideTo starts.
     */
    private static final long DURATION = 300;
    // share of the height a drag must pass to switch panels
    private static final float SWITCH_PERCENT = 0.2f;

    private OnSlideDetailsListener listener;
    /**
     * Changes only in changeStatus, so during a drag it still names the panel the drag started
     * from.
     */
    private Status status = Status.CLOSE;
    /**
     * Translation shared by every child: 0 when closed, minus the height when open, anything
     * between while dragging or animating.
     */
    private float offset = 0;
    /**
     * Finger y at ACTION_DOWN; together with startOffset it is the origin that onTouchEvent
     * measures the drag from, including drags taken over by interception.
     */
    private float downY;
    private float startOffset;
    /**
     * Distance in pixels the finger must move before a move counts as a drag for interception.
     */
    private int touchSlop;
    private ValueAnimator animator;

    public SlideDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlideDetailsListener(OnSlideDetailsListener listener) {
        this.listener = listener;
    }

    /**
     * The caller always asks for a smooth slide, which is the only kind.
     */
    public void smoothOpen(boolean smooth) {
        slideTo(Status.OPEN);
    }

    public void smoothClose(boolean smooth) {
        slideTo(Status.CLOSE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the specs are used, so each child is measured to exactly the layout's
        // own size; with a height of 1000, both children are 1000 tall.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            // Child i is placed at i times the height, so with a height of 1000 the second child
            // spans 1000 to 2000 and fills the view only when offset reaches -1000.
            getChildAt(i).layout(0, height * i, width, height * (i + 1));
        }
        // A new height would leave an open layout with a stale offset; it is reset to minus the
        // new height, unless a running animation is about to set it anyway.
        if (status == Status.OPEN && (animator == null || !animator.isRunning())) {
            offset = -height;
        }
        // Pushes the offset, which may have just been reset, onto every child.
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a slide animates, touches pass to the children rather than starting a second drag.
        if (animator != null && animator.isRunning()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN is recorded but never intercepted, so the children still get the gesture
                // when it turns out not to be a panel drag.
                downY = ev.getY();
                startOffset = offset;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop) {
                    // Closed, with the finger moving up, and nothing in the first panel can scroll
                    // further down: the layout takes over. For example, with a slop of 8 and a
                    // finger going from y 500 to 490, dy is -10, which passes.
                    if (status == Status.CLOSE && dy < 0 && !canScroll(getChildAt(0), 1)) {
                        return true;
                    }
                    // Open, with the finger moving down, and nothing in the second panel can
                    // scroll further up: the drag back to the first panel starts.
                    if (status == Status.OPEN && dy > 0 && !canScroll(getChildAt(1), -1)) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the DOWN; returning true keeps the rest of the
                // gesture coming here.
                downY = ev.getY();
                startOffset = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Clamped to the range from minus the height to 0. With a height of 1000,
                // startOffset 0 and the finger 300 px higher, offset becomes -300; a downward move
                // from closed stays at 0.
                offset = Math.max(-getHeight(), Math.min(0, startOffset + ev.getY() - downY));
                applyOffset();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // moved is negative for an upward drag. With a height of 1000 the threshold is
                // 200: closed and dragged up 250 opens, while dragged up 150 slides back through
                // slideTo(status).
                float moved = offset - startOffset;
                if (status == Status.CLOSE && -moved > getHeight() * SWITCH_PERCENT) {
                    slideTo(Status.OPEN);
                } else if (status == Status.OPEN && moved > getHeight() * SWITCH_PERCENT) {
                    slideTo(Status.CLOSE);
                } else {
                    slideTo(status);
                }
                return true;
        }
        return false;
    }

    private void slideTo(final Status target) {
        // Cancelling a running slide also fires its end listener, so the status of the earlier
        // target is recorded before the new slide starts.
        if (animator != null) {
            animator.cancel();
        }
        float end = target == Status.OPEN ? -getHeight() : 0;
        // Already at the end: there is no animation, but the status is still set and the listener
        // still told.
        if (offset == end) {
            changeStatus(target);
            return;
        }
        animator = ValueAnimator.ofFloat(offset, end);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes offset, so touch handling and onLayout see the animated value.
                offset = (Float) animation.getAnimatedValue();
                applyOffset();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The status, and with it the listener, changes only when the slide ends.
                changeStatus(target);
            }
        });
        animator.start();
    }

    private void changeStatus(Status target) {
        status = target;
        if (listener != null) {
            listener.onStatucChanged(status);
        }
    }

    private void applyOffset() {
        for (int i = 0; i < getChildCount(); i++) {
            // Both panels move by the same amount, which keeps them edge to edge.
            getChildAt(i).setTranslationY(offset);
        }
    }

    /**
     * Whether the view, or a view inside it, can still scroll in that direction (1 down, -1 up).
     */
    private boolean canScroll(View view, int direction) {
        // A child that is not visible can't hold back the panel drag, even if it could scroll.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        // Searches descendants depth-first: any nested view that can still scroll in that
        // direction keeps the gesture with the content.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }
}
