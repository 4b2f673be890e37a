// Stand-in for the ConvenientBanner library, which no registry serves: only the members this app calls.
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/**
 * A banner page: createView makes the page's view once, UpdateUI fills it with the data of its position.
 */
public interface Holder<T> {
    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
