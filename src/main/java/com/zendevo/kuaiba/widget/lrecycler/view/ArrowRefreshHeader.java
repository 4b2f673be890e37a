package com.zendevo.kuaiba.widget.lrecycler.view;

import android.content.Context;
import android.view.View;

/**
 * The pull-to-refresh header the lists hand to LRecyclerView. Every caller turns pull-to-refresh
 * off, so it is never shown and never refreshes.
 */
public class ArrowRefreshHeader extends View {

    public interface onLoadingVisible {

        void onVisibility(int visibility);
    }

    public ArrowRefreshHeader(Context context, onLoadingVisible onLoadingVisible) {
        super(context);
    }

    public void refreshComplete() {
    }
}
