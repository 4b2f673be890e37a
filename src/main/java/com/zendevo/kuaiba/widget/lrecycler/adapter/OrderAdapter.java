/*
 * Binds each OrderGoods entry of the adapter's data list into one order_goods_item_layout row:
 * Picasso loads the image, then the name, attributes, price and count are written as text. The
 * tv_qianggou tag follows the flag given to the constructor, so it is the same for every row of
 * one adapter.
 */
package com.zendevo.kuaiba.widget.lrecycler.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.OrderModel;
import com.squareup.picasso.Picasso;

/**
 * The goods of the order being confirmed. A flash-sale order marks each row with a 抢购 tag.
 */
public class OrderAdapter extends ListBaseAdapter<OrderModel.OrderGoods> {

    /**
     * Set once in the constructor; no method changes it later.
     */
    private boolean isQiangGou = false;

    public OrderAdapter(Context context, boolean isQiangGou) {
        super(context);
        this.isQiangGou = isQiangGou;
    }

    @Override
    public int getLayoutId() {
        return R.layout.order_goods_item_layout;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, int position) {
        OrderModel.OrderGoods goods = getDataList().get(position);
        ImageView ivGoods = holder.getView(R.id.iv_goods);
        TextView tvName = holder.getView(R.id.tv_name);
        TextView tvAttrs = holder.getView(R.id.tv_attrs);
        TextView tvPrice = holder.getView(R.id.tv_price);
        TextView tvCount = holder.getView(R.id.tv_count);

        // Both branches are needed because row holders are reused: the tag is set again on each
        // bind, so a row never shows the state of an earlier row.
        holder.getView(R.id.tv_qianggou).setVisibility(isQiangGou ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(goods.images)) {
            Picasso.with(mContext).load(goods.images).into(ivGoods);
        }
        tvName.setText(goods.name);
        // Each attribute string is shown as given, separated by a space.
        tvAttrs.setText(TextUtils.join(" ", goods.relationInfo));
        tvPrice.setText("¥" + goods.price);
        // A count of 3 shows as "x3"; the value is joined to the text as it is, with no
        // formatting.
        tvCount.setText("x" + goods.count);
    }
}
