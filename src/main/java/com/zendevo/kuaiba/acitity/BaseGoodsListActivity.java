package com.zendevo.kuaiba.acitity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.model.GoodModel;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.RecommendAdapter;

import org.json.JSONObject;

/**
 * A goods list from one getGoodsList call (a category, a keyword or the favourites); a tap opens
 * the product. CategoryProductActvity, SearchProductActivity and CollectActivity fill it.
 */
public abstract class BaseGoodsListActivity extends BaseListActivity<GoodModel> {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_empty.setText("暂无商品");
        lRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
    }

    @Override
    protected ListBaseAdapter<GoodModel> createAdapter() {
        return new RecommendAdapter(this, true);
    }

    @Override
    protected GoodModel parse(JSONObject item) {
        return new GoodModel(item);
    }

    @Override
    protected void onRowClick(GoodModel item) {
        Intent intent = new Intent(this, NormalGoodsDetailActivity.class);
        intent.putExtra("goods", item.id);
        startActivity(intent);
    }

    /**
     * Replaces the list with the goods the server returns; empty arguments are ignored by it.
     */
    protected void initData(String category, String keyWord, String collect) {
        load(HttpRequest.getRetrofit().getGoodsList(category, keyWord, collect, ToolUtils.getToken(), ToolUtils.getUid()));
    }
}
