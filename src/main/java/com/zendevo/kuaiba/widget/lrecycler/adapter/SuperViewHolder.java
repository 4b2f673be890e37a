/*
 * Row holder that caches child views by resource id, so repeated lookups of a found view skip
 * findViewById.
 */
package com.zendevo.kuaiba.widget.lrecycler.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class SuperViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> views ;
    public SuperViewHolder(View itemView) {
        super(itemView);
        views =  new SparseArray<>();
    }
    /**
     * findViewById
     * @param id Android resource id
     * @return View
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id){
        // If findViewById finds nothing, null is cached and the lookup repeats next time. A wrong
        // T fails at the caller's cast.
        View childView = views.get(id);
        if (childView == null){
            childView = itemView.findViewById(id);
            views.put(id,childView);
        }
        return (T)childView;
    }
}
