package com.zendevo.kuaiba.widget.lrecycler.interfaces;

/**
 * Called by LRecyclerView when the header is pulled down far enough and released.
 */
public interface OnRefreshListener {

    void onRefresh();
}
