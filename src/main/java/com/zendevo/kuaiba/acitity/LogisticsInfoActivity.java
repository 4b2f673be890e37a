package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Opened by the web "add evaluation" route with "order_id" and "object_id" (plain screen).
 */
public class LogisticsInfoActivity extends BasePlainActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView("物流信息", "订单号：" + getIntent().getStringExtra("order_id")
                + "\n商品：" + getIntent().getStringExtra("object_id"));
    }
}
