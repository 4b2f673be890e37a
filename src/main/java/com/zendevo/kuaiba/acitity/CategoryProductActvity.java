package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 分类商品: the goods of the category (or goods list) id in the "category" extra.
 */
public class CategoryProductActvity extends BaseGoodsListActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_title.setText("商品列表");
        initData(getIntent().getStringExtra("category"), null, null);
    }
}
