package com.zendevo.kuaiba.acitity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.GoodModel;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.RecommendAdapter;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A goods list from one getGoodsList call (a category, a keyword or the favourites); a tap opens
 * the product. CategoryProductActvity, SearchProductActivity and CollectActivity fill it.
 */
public abstract class BaseGoodsListActivity extends BaseActivity {

    private static final String TAG = "GoodsListActivity";

    protected TextView tv_title;
    protected TextView tv_empty;
    private LRecyclerView lRecyclerView;
    private LRecyclerViewAdapter lRecyclerViewAdapter;
    private RecommendAdapter recommendAdapter;
    private List<GoodModel> goodsList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setText("暂无商品");
        lRecyclerView = (LRecyclerView) findViewById(R.id.lRecyclerView);
        lRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        lRecyclerView.setPullRefreshEnabled(false);
        lRecyclerView.setLoadMoreEnabled(false);
        recommendAdapter = new RecommendAdapter(this, true);
        recommendAdapter.setDataList(goodsList);
        lRecyclerViewAdapter = new LRecyclerViewAdapter(recommendAdapter);
        lRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(BaseGoodsListActivity.this, NormalGoodsDetailActivity.class);
                intent.putExtra("goods", goodsList.get(position).id);
                startActivity(intent);
            }
        });
        lRecyclerView.setAdapter(lRecyclerViewAdapter);
    }

    /**
     * Replaces the list with the goods the server returns; empty arguments are ignored by it.
     */
    protected void initData(String category, String keyWord, String collect) {
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        HttpRequest.getRetrofit().getGoodsList(category, keyWord, collect, ToolUtils.getToken(), ToolUtils.getUid())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null && response.body() != null) {
                            try {
                                JSONObject obj = new JSONObject(response.body().string().toString());
                                Log.v(TAG, "goods list " + obj.toString());
                                if (obj.optString("errno").equals("0")) {
                                    goodsList.clear();
                                    JSONArray jsonArray = obj.optJSONArray("data");
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            goodsList.add(new GoodModel(jsonArray.optJSONObject(i)));
                                        }
                                    }
                                    recommendAdapter.setDataList(goodsList);
                                    lRecyclerView.refreshComplete(goodsList.size());
                                    lRecyclerViewAdapter.notifyDataSetChanged();
                                    tv_empty.setVisibility(goodsList.size() > 0 ? View.GONE : View.VISIBLE);
                                } else {
                                    ToolUtils.toast(obj.optString("errdesc"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        ToolUtils.toastNetError();
                    }
                });
    }
}
