/*
 * Shows the favourites through the shared goods-list load, passing "1" as the collect argument and
 * no category or keyword.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 我的收藏: the logged-in user's favourite goods.
 */
public class CollectActivity extends BaseGoodsListActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_title.setText("我的收藏");
        initData(null, null, "1");
    }
}
