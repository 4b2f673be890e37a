/*
 * Turns an order item from the intent into the text of a plain screen: the order id, then one
 * "name xcount" line for each goods entry.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zendevo.kuaiba.model.OrderItemModel;

/**
 * 评价 of the order (an OrderItemModel under ORDER_ITEM_MODEL) (plain screen): its id and goods.
 */
public class CommentMainActivity extends BasePlainActivity {

    /**
     * The key under which callers put the serialized order item.
     */
    public static final String ORDER_ITEM_MODEL = "order_item_model";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrderItemModel orderItemModel = (OrderItemModel) getIntent().getSerializableExtra(ORDER_ITEM_MODEL);
        StringBuilder content = new StringBuilder();
        // Without the extra the content stays empty, so the screen shows only its title.
        if (orderItemModel != null) {
            content.append("订单号：").append(orderItemModel.id);
            for (OrderItemModel.Goods goods : orderItemModel.goodsList) {
                content.append("\n").append(goods.info.name).append(" x").append(goods.count);
            }
        }
        initView("评价", content.toString());
    }
}
