/*
 * super.onCreate builds the row adapter, then onCreate reads is_check, sets the title and empty
 * text, and loads the coupon list through the shared load. Each data element becomes an
 * OrderModel.coupon, which a row shows as its name, rule and date range.
 */
package com.zendevo.kuaiba.acitity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.OrderModel;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;

import org.json.JSONObject;

/**
 * 优惠券: the user's coupons. Opened with "is_check" from the order confirmation, a tap returns
 * ConfirmOrderActivity.COUPON_RESULT with the coupon's id under "coupon_id".
 */
public class DiscountActivity extends BaseListActivity<OrderModel.coupon> {

    /**
     * Read after super.onCreate; only the title and onRowClick use it, not the adapter.
     */
    private boolean isCheck = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, so a screen opened without the extra only lists coupons.
        isCheck = getIntent().getBooleanExtra("is_check", false);
        tv_title.setText(isCheck ? "选择优惠券" : "我的优惠券");
        tv_empty.setText("暂无优惠券");
        load(HttpRequest.getRetrofit().getCouponList(ToolUtils.getToken(), ToolUtils.getUid()));
    }

    @Override
    protected ListBaseAdapter<OrderModel.coupon> createAdapter() {
        return new ListBaseAdapter<OrderModel.coupon>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.coupon_item_layout;
            }

            // The rule line depends on type: "1" is a flat discount, so price 5 shows 立减5元; any
            // other type is a threshold, so conditions 100 and price 10 show 满100元减10元. The dates
            // are start_time and end_time passed through ToolUtils.convertTime.
            @Override
            public void onBindItemHolder(SuperViewHolder holder, int position) {
                OrderModel.coupon coupon = mDataList.get(position);
                ((TextView) holder.getView(R.id.tv_coupon_name)).setText(coupon.coupon_name);
                // The same wording as the coupon row of the order confirmation.
                if ("1".equals(coupon.type)) {
                    ((TextView) holder.getView(R.id.tv_coupon_rule)).setText("立减" + coupon.price + "元");
                } else {
                    ((TextView) holder.getView(R.id.tv_coupon_rule)).setText("满" + coupon.conditions + "元减" + coupon.price + "元");
                }
                ((TextView) holder.getView(R.id.tv_coupon_time)).setText(ToolUtils.convertTime(coupon.start_time)
                        + " 至 " + ToolUtils.convertTime(coupon.end_time));
            }
        };
    }

    /**
     * coupon is an inner class of OrderModel, so it needs an OrderModel instance; an empty one
     * serves.
     */
    @Override
    protected OrderModel.coupon parse(JSONObject item) {
        return new OrderModel(null).new coupon(item);
    }

    @Override
    protected void onRowClick(OrderModel.coupon item) {
        // Outside choose mode a tap does nothing.
        if (isCheck) {
            Intent data = new Intent();
            data.putExtra("coupon_id", item.id);
            // finish ends the screen right after the pick, so one coupon is returned per visit.
            setResult(ConfirmOrderActivity.COUPON_RESULT, data);
            finish();
        }
    }
}
