package com.zendevo.kuaiba.widget.lrecycler.interfaces;

import android.view.View;

/**
 * A tap on a row of LRecyclerViewAdapter; position indexes the wrapped adapter's data, headers
 * left out.
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
