package com.zendevo.kuaiba.acitity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.OrderModel;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;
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
 * 优惠券: the user's coupons. Opened with "is_check" from the order confirmation, a tap returns
 * ConfirmOrderActivity.COUPON_RESULT with the coupon's id under "coupon_id".
 */
public class DiscountActivity extends BaseActivity {

    private static final String TAG = "DiscountActivity";

    private TextView tv_empty;
    private LRecyclerView lRecyclerView;
    private LRecyclerViewAdapter lRecyclerViewAdapter;
    private ListBaseAdapter<OrderModel.coupon> couponAdapter;
    private List<OrderModel.coupon> couponList = new ArrayList<>();

    private boolean isCheck = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        isCheck = getIntent().getBooleanExtra("is_check", false);
        initView();
        initData();
    }

    private void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(isCheck ? "选择优惠券" : "我的优惠券");
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setText("暂无优惠券");
        lRecyclerView = (LRecyclerView) findViewById(R.id.lRecyclerView);
        lRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        lRecyclerView.setPullRefreshEnabled(false);
        lRecyclerView.setLoadMoreEnabled(false);
        couponAdapter = new ListBaseAdapter<OrderModel.coupon>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.coupon_item_layout;
            }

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
        couponAdapter.setDataList(couponList);
        lRecyclerViewAdapter = new LRecyclerViewAdapter(couponAdapter);
        lRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (isCheck) {
                    Intent data = new Intent();
                    data.putExtra("coupon_id", couponList.get(position).id);
                    setResult(ConfirmOrderActivity.COUPON_RESULT, data);
                    finish();
                }
            }
        });
        lRecyclerView.setAdapter(lRecyclerViewAdapter);
    }

    private void initData() {
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        HttpRequest.getRetrofit().getCouponList(ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string().toString());
                        Log.v(TAG, "coupon list " + obj.toString());
                        if (obj.optString("errno").equals("0")) {
                            couponList.clear();
                            JSONArray jsonArray = obj.optJSONArray("data");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // coupon is an inner class of OrderModel, so it needs an
                                    // OrderModel instance; an empty one serves.
                                    couponList.add(new OrderModel(null).new coupon(jsonArray.optJSONObject(i)));
                                }
                            }
                            couponAdapter.setDataList(couponList);
                            lRecyclerView.refreshComplete(couponList.size());
                            lRecyclerViewAdapter.notifyDataSetChanged();
                            tv_empty.setVisibility(couponList.size() > 0 ? View.GONE : View.VISIBLE);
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
