/*
 * Lists the signed-in user's shipping addresses. onCreate sets the bar and empty texts and passes
 * the address-list call, built from the stored token and uid, to the base list's load. The base
 * list gets two hooks: parse, which builds a ShipAddressModel from each JSON item, and the row
 * adapter from createAdapter. Picking a row hands its id to other screens over the default
 * EventBus and closes this one.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.ChangeAddress;
import com.zendevo.kuaiba.model.ShipAddressModel;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 收货地址: the user's addresses. A tap posts ChangeAddress with the address id (ConfirmOrderActivity
 * takes it for the order) and finishes.
 */
public class MyAddressActivity extends BaseListActivity<ShipAddressModel> {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_title.setText("收货地址");
        tv_empty.setText("暂无收货地址");
        load(HttpRequest.getRetrofit().getAddressList(ToolUtils.getToken(), ToolUtils.getUid()));
    }

    @Override
    protected ListBaseAdapter<ShipAddressModel> createAdapter() {
        return new ListBaseAdapter<ShipAddressModel>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.address_item_layout;
            }

            @Override
            public void onBindItemHolder(SuperViewHolder holder, int position) {
                ShipAddressModel model = mDataList.get(position);
                // Two spaces separate name and phone; for consignee A with phone 123, a default
                // address shows "[默认] A  123".
                String name = model.consignee + "  " + model.telphone;
                // The constant is on the left, so a null is_default counts as not default instead
                // of throwing.
                if ("1".equals(model.is_default)) {
                    name = "[默认] " + name;
                }
                ((TextView) holder.getView(R.id.tv_consignee)).setText(name);
                ((TextView) holder.getView(R.id.tv_address)).setText(model.province_str + model.city_str
                        + model.district_str + model.address);
            }
        };
    }

    @Override
    protected ShipAddressModel parse(JSONObject item) {
        return new ShipAddressModel(item);
    }

    @Override
    protected void onRowClick(ShipAddressModel item) {
        // Only the id travels in the event; finish then returns to whichever screen opened this
        // list.
        EventBus.getDefault().post(new ChangeAddress(item.id));
        finish();
    }
}
