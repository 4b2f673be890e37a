package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 物流信息 of the order in the "id" extra (plain screen).
 */
public class ExpressActivity extends BasePlainActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView("物流信息", "订单号：" + getIntent().getStringExtra("id"));
    }
}
