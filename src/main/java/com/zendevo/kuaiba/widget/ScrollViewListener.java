package com.zendevo.kuaiba.widget;

import android.widget.ScrollView;

/**
 * Told of every scroll of a CustomScrollView.
 */
public interface ScrollViewListener {

    void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY);
}
