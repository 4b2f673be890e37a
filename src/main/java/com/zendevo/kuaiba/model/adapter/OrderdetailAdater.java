/*
 * Fills a reused order_goods_item_layout row from one OrderDetailModel.Goods. It loads the image
 * with Picasso and writes the name, specs, price and count as text.
 */
package com.zendevo.kuaiba.model.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.OrderDetailModel;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;

/**
 * Goods rows of the order detail page: image, name, chosen specs, price and count (the row of
 * OrderAdapter, without its 抢购 tag).
 */
public class OrderdetailAdater extends ListBaseAdapter<OrderDetailModel.Goods> {

    public OrderdetailAdater(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.order_goods_item_layout;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, int position) {
        OrderDetailModel.Goods goods = mDataList.get(position);
        ImageView iv_goods = holder.getView(R.id.iv_goods);
        TextView tv_name = holder.getView(R.id.tv_name);
        TextView tv_attrs = holder.getView(R.id.tv_attrs);
        TextView tv_price = holder.getView(R.id.tv_price);
        TextView tv_count = holder.getView(R.id.tv_count);

        // An empty URL clears the image so a recycled row does not keep another goods' picture,
        // and Picasso is never handed an empty path.
        if (!TextUtils.isEmpty(goods.images)) {
            Picasso.with(mContext).load(goods.images).into(iv_goods);
        } else {
            iv_goods.setImageDrawable(null);
        }
        tv_name.setText(goods.name);
        // Specs joined with a space, e.g. "规格:5斤装 颜色:红".
        tv_attrs.setText(TextUtils.join(" ", goods.relationInfo));
        // Both values are printed as received behind a prefix, so price 12.50 and count 2 show as
        // ¥12.50 and x2.
        tv_price.setText("¥" + goods.price);
        tv_count.setText("x" + goods.count);
    }
}
