/*
 * Builds the cart recommendation header in code, with no layout file: a white, centred block of
 * two lines of text, then a centred title below it. Only the block can be hidden; the title always
 * stays, so the header never collapses to nothing.
 */
package com.zendevo.kuaiba.widget.lrecycler.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Header of the cart page's recommendation list: the empty-cart notice, shown until
 * setEmptyHeaderVisibility hides it for a cart with rows, above the 为你推荐 title.
 */
public class CartEmptyHeader extends LinearLayout {

    private LinearLayout ll_empty_cart;

    public CartEmptyHeader(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // RecyclerView.LayoutParams lets the header be added straight into a RecyclerView as an
        // item view; it is full width, and its height comes from its content.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 15dp in pixels, truncated: at density 2.0 this is 30 px, and the block's top and bottom
        // padding below become 90 px.
        int padding = (int) (15 * getResources().getDisplayMetrics().density);

        ll_empty_cart = new LinearLayout(context);
        ll_empty_cart.setOrientation(VERTICAL);
        ll_empty_cart.setGravity(Gravity.CENTER);
        ll_empty_cart.setBackgroundColor(Color.WHITE);
        ll_empty_cart.setPadding(padding, padding * 3, padding, padding * 3);

        TextView tvEmpty = new TextView(context);
        tvEmpty.setText("购物车还是空的");
        tvEmpty.setTextSize(16);
        tvEmpty.setTextColor(Color.parseColor("#313131"));
        ll_empty_cart.addView(tvEmpty);

        TextView tvHint = new TextView(context);
        tvHint.setText("去挑几件喜欢的商品吧");
        tvHint.setTextColor(Color.parseColor("#888888"));
        ll_empty_cart.addView(tvHint);
        addView(ll_empty_cart, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tvRecommend = new TextView(context);
        tvRecommend.setText("为你推荐");
        tvRecommend.setTextColor(Color.parseColor("#313131"));
        tvRecommend.setGravity(Gravity.CENTER);
        tvRecommend.setPadding(padding, padding, padding, padding);
        addView(tvRecommend, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * GONE removes the block's space so the title moves up; INVISIBLE would keep the gap.
     */
    public void setEmptyHeaderVisibility(int visibility) {
        ll_empty_cart.setVisibility(visibility);
    }
}
