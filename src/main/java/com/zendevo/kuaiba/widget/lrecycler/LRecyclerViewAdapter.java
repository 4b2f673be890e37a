/*
 * Adapts a caller's adapter to LRecyclerView by offsetting positions and reserving negative view
 * types for the extra rows. The inner adapter's notifications are relayed through mDataObserver,
 * shifted past the headers. LRecyclerView supplies the load-more footer view and switches it on
 * and off. Each extra row is one fixed view in a plain ViewHolder and is never bound, while inner
 * rows are created and bound by the inner adapter.
 */
package com.zendevo.kuaiba.widget.lrecycler;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter for LRecyclerView. Rows in order: the added header views, the wrapped
 * adapter's rows, the added footer views, the load-more footer (while load-more is on). Positions
 * given to the item click listener index the wrapped adapter's data. In a grid every row but the
 * wrapped adapter's spans the full width.
 */
public class LRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Headers count down from -2000 and added footers from -3000, so the inner adapter's own view
     * types must stay clear of these values.
     */
    private static final int TYPE_LOAD_MORE_FOOTER = -1000;
    private static final int TYPE_HEADER_BASE = -2000;
    private static final int TYPE_FOOTER_BASE = -3000;

    private RecyclerView.Adapter mInnerAdapter;

    private View mLoadMoreFooter;
    private boolean mLoadMoreEnabled = false;

    private List<View> mHeaderViews = new ArrayList<>();
    private List<View> mFooterViews = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    /**
     * A full change redraws every row. An insert at inner position p is reported at p plus the
     * header count.
     */
    private RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // With 2 headers, 5 rows appended after 10 inner rows become wrapper positions 12 to
            // 16.
            notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
        }
    };

    public LRecyclerViewAdapter(RecyclerView.Adapter innerAdapter) {
        mInnerAdapter = innerAdapter;
        mInnerAdapter.registerAdapterDataObserver(mDataObserver);
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
        notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        mFooterViews.add(view);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mOnItemClickListener = itemClickListener;
    }

    void setLoadMoreFooter(View loadMoreFooter) {
        mLoadMoreFooter = loadMoreFooter;
        notifyDataSetChanged();
    }

    void setLoadMoreEnabled(boolean enabled) {
        if (mLoadMoreEnabled != enabled) {
            mLoadMoreEnabled = enabled;
            notifyDataSetChanged();
        }
    }

    private int getLoadMoreFooterCount() {
        // Both are needed, a footer view handed over by LRecyclerView and load-more switched on.
        // Otherwise no row is reserved.
        return mLoadMoreEnabled && mLoadMoreFooter != null ? 1 : 0;
    }

    /**
     * Rows before the wrapped adapter's first row.
     */
    private int getHeaderCount() {
        return mHeaderViews.size();
    }

    private boolean isInnerPosition(int position) {
        int innerPosition = position - getHeaderCount();
        return innerPosition >= 0 && innerPosition < mInnerAdapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        // Example: 2 headers, 5 inner rows, 1 footer view and load-more on give 9 rows.
        return getHeaderCount() + mInnerAdapter.getItemCount() + mFooterViews.size() + getLoadMoreFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        // In that example, positions 0 and 1 give -2000 and -2001, and positions 2 to 6 give the
        // inner types of rows 0 to 4. Position 7 gives -3000, and position 8 gives the load-more
        // type.
        if (position < getHeaderCount()) {
            return TYPE_HEADER_BASE - position;
        }
        int innerPosition = position - getHeaderCount();
        if (innerPosition < mInnerAdapter.getItemCount()) {
            return mInnerAdapter.getItemViewType(innerPosition);
        }
        int footerPosition = innerPosition - mInnerAdapter.getItemCount();
        if (footerPosition < mFooterViews.size()) {
            return TYPE_FOOTER_BASE - footerPosition;
        }
        return TYPE_LOAD_MORE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_LOAD_MORE_FOOTER) {
            view = mLoadMoreFooter;
        } else if (viewType <= TYPE_HEADER_BASE && viewType > TYPE_HEADER_BASE - mHeaderViews.size()) {
            // This inverts getItemViewType, so type -2001 gives header index 1. The range checks
            // send any other type, including the inner adapter's, on to the inner adapter.
            view = mHeaderViews.get(TYPE_HEADER_BASE - viewType);
        } else if (viewType <= TYPE_FOOTER_BASE && viewType > TYPE_FOOTER_BASE - mFooterViews.size()) {
            view = mFooterViews.get(TYPE_FOOTER_BASE - viewType);
        } else {
            return mInnerAdapter.onCreateViewHolder(parent, viewType);
        }
        // Views made in code have no layout params; the list would give them wrap_content width.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new ViewHolder(view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Extra rows hold fixed views with nothing to bind.
        if (!isInnerPosition(position)) {
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position - getHeaderCount());
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so rows inserted since binding don't
                    // shift it. getAdapterPosition gives -1 while the row has no valid position,
                    // and the bounds check drops that case along with non-data rows.
                    int innerPosition = holder.getAdapterPosition() - getHeaderCount();
                    if (innerPosition >= 0 && innerPosition < mInnerAdapter.getItemCount()) {
                        mOnItemClickListener.onItemClick(v, innerPosition);
                    }
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The layout manager is read once, when the adapter is attached. A grid must therefore be
        // set on the list before setAdapter for the full-width rule to apply.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isInnerPosition(position) ? 1 : gridManager.getSpanCount();
                }
            });
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
