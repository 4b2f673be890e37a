package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 申请退货 for the order in the "id" extra (plain screen).
 */
public class ApplyReGoodsActivity extends BasePlainActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView("申请退货", "订单号：" + getIntent().getStringExtra("id"));
    }
}
