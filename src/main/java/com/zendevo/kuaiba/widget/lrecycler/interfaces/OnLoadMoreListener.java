package com.zendevo.kuaiba.widget.lrecycler.interfaces;

/**
 * Called by LRecyclerView when the list is scrolled to its end and the next page is wanted.
 */
public interface OnLoadMoreListener {

    void onLoadMore();
}
