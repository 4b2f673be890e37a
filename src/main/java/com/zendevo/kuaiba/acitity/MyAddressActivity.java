package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.ChangeAddress;
import com.zendevo.kuaiba.model.ShipAddressModel;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 收货地址: the user's addresses. A tap posts ChangeAddress with the address id (ConfirmOrderActivity
 * takes it for the order) and finishes.
 */
public class MyAddressActivity extends BaseActivity {

    private static final String TAG = "MyAddressActivity";

    private TextView tv_empty;
    private LRecyclerView lRecyclerView;
    private LRecyclerViewAdapter lRecyclerViewAdapter;
    private ListBaseAdapter<ShipAddressModel> addressAdapter;
    private List<ShipAddressModel> addressList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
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
        ((TextView) findViewById(R.id.tv_title)).setText("收货地址");
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setText("暂无收货地址");
        lRecyclerView = (LRecyclerView) findViewById(R.id.lRecyclerView);
        lRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        lRecyclerView.setPullRefreshEnabled(false);
        lRecyclerView.setLoadMoreEnabled(false);
        addressAdapter = new ListBaseAdapter<ShipAddressModel>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.address_item_layout;
            }

            @Override
            public void onBindItemHolder(SuperViewHolder holder, int position) {
                ShipAddressModel model = mDataList.get(position);
                String name = model.consignee + "  " + model.telphone;
                if ("1".equals(model.is_default)) {
                    name = "[默认] " + name;
                }
                ((TextView) holder.getView(R.id.tv_consignee)).setText(name);
                ((TextView) holder.getView(R.id.tv_address)).setText(model.province_str + model.city_str
                        + model.district_str + model.address);
            }
        };
        addressAdapter.setDataList(addressList);
        lRecyclerViewAdapter = new LRecyclerViewAdapter(addressAdapter);
        lRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                EventBus.getDefault().post(new ChangeAddress(addressList.get(position).id));
                finish();
            }
        });
        lRecyclerView.setAdapter(lRecyclerViewAdapter);
    }

    private void initData() {
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        HttpRequest.getRetrofit().getAddressList(ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string().toString());
                        Log.v(TAG, "address list " + obj.toString());
                        if (obj.optString("errno").equals("0")) {
                            addressList.clear();
                            JSONArray jsonArray = obj.optJSONArray("data");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    addressList.add(new ShipAddressModel(jsonArray.optJSONObject(i)));
                                }
                            }
                            addressAdapter.setDataList(addressList);
                            lRecyclerView.refreshComplete(addressList.size());
                            lRecyclerViewAdapter.notifyDataSetChanged();
                            tv_empty.setVisibility(addressList.size() > 0 ? View.GONE : View.VISIBLE);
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
