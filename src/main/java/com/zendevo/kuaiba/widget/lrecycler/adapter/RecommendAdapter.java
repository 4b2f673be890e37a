/*
 * Binds each GoodModel in the adapter's list to a goods card showing hot and activity badges,
 * image, name, price with an optional struck-through original price, an add-to-cart button and a
 * unit label. Tapping the cart button either opens the login screen or sends an add-to-cart
 * request through Retrofit. On success it posts an UpdateCartEvent on the default EventBus for
 * subscribers. The isJustBusy flag, shared by every row, lets only one such request run at a time
 * and is cleared in each callback.
 */
package com.zendevo.kuaiba.widget.lrecycler.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.LoginRegisterActivity;
import com.zendevo.kuaiba.model.CheckLogin;
import com.zendevo.kuaiba.model.GoodModel;
import com.zendevo.kuaiba.model.UpdateCartEvent;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecommendAdapter extends ListBaseAdapter<GoodModel> {

    /**
     * Log tag for the add-to-cart response.
     */
    private static final String TAG = "RecommendAdapter";

    private Context context;
    /**
     * When false, the add-to-cart button is hidden on every row and any earlier click listener is
     * cleared.
     */
    private boolean justAddCart = true;

    public RecommendAdapter(Context context,boolean justAddCart) {
        super(context);
        this.context = context;
        this.justAddCart = justAddCart;
    }

    @Override
    public int getLayoutId() {
        return R.layout.goods_item_layout;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, final int position) {
        // Flags such as is_hot, has_activity and price_system.is_crossed match only the string
        // "1"; any other value takes the else branch. Each branch sets visibility both ways
        // because holders are recycled.
        final GoodModel goodModel = mDataList.get(position);
        //热卖
        if (goodModel.is_hot.equals("1")) {
            holder.getView(R.id.tv_flag_top).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.tv_flag_top).setVisibility(View.GONE);
        }

        //满减活动
        if (goodModel.has_activity.equals("1") && !TextUtils.isEmpty(goodModel.activity_name)) {
            holder.getView(R.id.tv_flag_bottom).setVisibility(View.VISIBLE);
            ((TextView) holder.getView(R.id.tv_flag_bottom)).setText(goodModel.activity_name);
        } else {
            holder.getView(R.id.tv_flag_bottom).setVisibility(View.GONE);
        }

        // Picasso loads goodModel.images asynchronously into the goods image view.
        Picasso.with(context).load(goodModel.images).into((ImageView) holder.getView(R.id.iv_goods));
        ((TextView) holder.getView(R.id.tv_desc)).setText(goodModel.name);
        TextView tvOldPrice=(TextView) holder.getView(R.id.tv_price_old);
        // The strike-through flag is set on every bind, so the old price is drawn crossed out
        // whenever it is made visible.
        tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // With is_crossed "1", a price of 9.9 and a crossed_price of 12 show as "¥9.9" beside a
        // struck "¥12". Otherwise only "¥9.9" is shown.
        if (goodModel.price_system.is_crossed.equals("1")) {//1：有。0：无
            tvOldPrice.setVisibility(View.VISIBLE);
            ((TextView) holder.getView(R.id.tv_price)).setText("¥" + goodModel.price_system.price);
            tvOldPrice.setText("¥" + goodModel.price_system.crossed_price);
        } else {
            tvOldPrice.setVisibility(View.GONE);
            ((TextView) holder.getView(R.id.tv_price)).setText("¥" + goodModel.price_system.price);
        }

        // Visibility follows justAddCart, and the check below reads it back from the view.
        holder.getView(R.id.iv_add_to_cart).setVisibility(justAddCart ? View.VISIBLE : View.GONE);
        // A click listener is attached only when the button is visible and the item has a
        // non-empty id; otherwise the one of an earlier bind is cleared.
        if (holder.getView(R.id.iv_add_to_cart).getVisibility() == View.VISIBLE && goodModel != null && !TextUtils.isEmpty(goodModel.id)) {
            holder.getView(R.id.iv_add_to_cart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user who is not logged in is sent to LoginRegisterActivity with login_tag
                    // 0, and nothing is added.
                    if (!CheckLogin.hasLogin()) {
                        Intent intent=new Intent(mContext, LoginRegisterActivity.class);
                        intent.putExtra("login_tag",0);
                        context.startActivity(intent);
                    }else {
                        // Uses the id of the item captured at bind time.
                        justAddCart(goodModel.id);
                    }
                }
            });
        } else {
            holder.getView(R.id.iv_add_to_cart).setOnClickListener(null);
        }

        // The unit views are visible only when unit is non-empty.
        if (!TextUtils.isEmpty(goodModel.unit)) {
            holder.getView(R.id.tv_xianxian).setVisibility(View.VISIBLE);
            TextView tvunit=(TextView) holder.getView(R.id.tv_unit);
            tvunit.setVisibility(View.VISIBLE);
            tvunit.setText(goodModel.unit);
        } else {
            holder.getView(R.id.tv_xianxian).setVisibility(View.GONE);
            holder.getView(R.id.tv_unit).setVisibility(View.GONE);
        }
    }

    /**
     * Requests one unit (quantity "1") of the goods id, sent with the stored token and uid. It
     * does nothing while a request is in flight or when the id is empty. Without a network
     * connection it shows the network-error toast instead.
     */
    public void justAddCart(String id) {

        if(isJustBusy||TextUtils.isEmpty(id)){

        }else if (ToolUtils.isNetworkConnected()) {
            // Set before enqueue so that a second tap during the request hits the first, empty
            // branch.
            isJustBusy=true;
            HttpRequest.getRetrofit().getAddCart(id, "1", ToolUtils.getToken(), ToolUtils.getUid())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response != null && response.body() != null) {
                                try {
                                    // The body is read once as a string. A read or JSON parse
                                    // failure lands in the catch and shows the failure toast.
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    Log.v(TAG, "   加入购物车成功   " + jsonObject.toString());
                                    // Success needs errno "0" and a non-empty data field.
                                    // Otherwise errdesc is shown when present, or else the generic
                                    // failure text.
                                    if (jsonObject.optString("errno").equals("0") && !TextUtils.isEmpty(jsonObject.optString("data"))) {
                                        ToolUtils.toast("加入购物车成功");
                                        EventBus.getDefault().post(new UpdateCartEvent());
                                    } else {
                                        if (!TextUtils.isEmpty(jsonObject.optString("errdesc"))) {
                                            ToolUtils.toast(jsonObject.optString("errdesc"));
                                        } else {
                                            ToolUtils.toast("加入购物车失败");
                                        }
                                    }
                                } catch (JSONException | IOException e) {
                                    isJustBusy=false;
                                    ToolUtils.toast("加入购物车失败");
                                }
                            }
                            // Reached after any response, including one with a null body, which
                            // shows no toast.
                            isJustBusy=false;
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // A transport failure clears the flag without any message.
                            isJustBusy=false;
                        }
                    });
        }else {
            ToolUtils.toastNetError();
            isJustBusy=false;
        }
    }

    /**
     * Package-private and shared by all rows, so at most one add-to-cart request runs at a time
     * across the whole list.
     */
    boolean isJustBusy=false;
}
