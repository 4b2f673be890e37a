package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 填写退货单 for the order in the "id" extra (plain screen).
 */
public class PassedRefundActivity extends BasePlainActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView("填写退货单", "订单号：" + getIntent().getStringExtra("id"));
    }
}
