/*
 * Builds the whole popup in code: a close link, the name and price from the detail model, an
 * AmountView, and one confirm button whose text depends on buyNow. The constructor reports the
 * model's price to the callback before the window is shown. Confirm reads the AmountView count.
 * Buy-now mode dismisses and passes the count on at once. Cart mode sends an add-cart request; on
 * success it toasts, posts UpdateCartEvent, dismisses and reports the count from the reply. isBusy
 * spans the request, so repeated taps send only one.
 */
package com.zendevo.kuaiba.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.model.GoodsDetailModel;
import com.zendevo.kuaiba.model.UpdateCartEvent;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bottom window to choose the quantity of a goods. In cart mode the confirm button adds that
 * quantity to the cart; in buy-now mode it hands the quantity to the host, which prepares the order.
 */
public class ChooseGoodsAttrWindow extends PopupWindow {

    public interface onAddCartSuccess {

        /**
         * Cart mode: the cart count after adding. Buy-now mode: the chosen quantity.
         */
        void onAddCartSuccess(int count);

        void onPriceUpdate(GoodsDetailModel.price_system ps);
    }

    private GoodsDetailModel model;
    private onAddCartSuccess callback;
    private boolean buyNow;
    private AmountView amountView;
    /**
     * True from the enqueue until onResponse or onFailure runs. Retrofit delivers callbacks on the
     * Android main thread, the same thread as the click handler, so no locking is used.
     */
    private boolean isBusy = false;

    public ChooseGoodsAttrWindow(Activity activity, GoodsDetailModel model, onAddCartSuccess callback, boolean buyNow) {
        super(activity);
        this.model = model;
        this.callback = callback;
        this.buyNow = buyNow;

        // 15 dp in pixels, truncated: density 3.0 gives 45 and density 1.5 gives 22.
        int padding = (int) (15 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);

        TextView tvClose = new TextView(activity);
        tvClose.setText("关闭");
        tvClose.setTextColor(Color.parseColor("#999999"));
        tvClose.setGravity(Gravity.END);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(tvClose);

        TextView tvName = new TextView(activity);
        tvName.setTextColor(Color.parseColor("#313131"));
        tvName.setTextSize(16);
        TextView tvPrice = new TextView(activity);
        tvPrice.setTextColor(Color.parseColor("#ff5000"));
        tvPrice.setTextSize(16);
        // Without a model or price_system the texts stay empty, and confirm checks model again.
        if (model != null) {
            tvName.setText(model.name);
            if (model.price_system != null) {
                tvPrice.setText("¥" + model.price_system.price);
            }
        }
        root.addView(tvName);
        root.addView(tvPrice);

        LinearLayout llAmount = new LinearLayout(activity);
        llAmount.setOrientation(LinearLayout.HORIZONTAL);
        llAmount.setGravity(Gravity.CENTER_VERTICAL);
        llAmount.setPadding(0, padding, 0, padding);
        TextView tvAmountLabel = new TextView(activity);
        tvAmountLabel.setText("购买数量");
        tvAmountLabel.setTextColor(Color.parseColor("#313131"));
        // Zero width with weight 1 lets the label take the spare room and pushes the stepper to
        // the right edge.
        llAmount.addView(tvAmountLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        amountView = new AmountView(activity);
        llAmount.addView(amountView);
        root.addView(llAmount);

        TextView tvConfirm = new TextView(activity);
        tvConfirm.setText(buyNow ? "立即购买" : "加入购物车");
        tvConfirm.setTextColor(Color.WHITE);
        tvConfirm.setTextSize(16);
        tvConfirm.setGravity(Gravity.CENTER);
        tvConfirm.setBackgroundColor(Color.parseColor("#ff5000"));
        tvConfirm.setPadding(0, padding, 0, padding);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        root.addView(tvConfirm);

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the window take the back key and touches. Outside touch, together with a
        // non-null background, lets a tap outside dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // The host shows this price as the price of the chosen goods.
        if (model != null && model.price_system != null && callback != null) {
            callback.onPriceUpdate(model.price_system);
        }
    }

    private void confirm() {
        // The detail has not loaded yet: there is nothing to buy.
        if (model == null) {
            dismiss();
            return;
        }
        // Declared final so the Retrofit callback can use it as the fallback count.
        final int amount = amountView.getAmount();
        if (buyNow) {
            dismiss();
            // Dismissed first, then the host receives the quantity. This path needs a non-null
            // callback, since it is not checked here.
            callback.onAddCartSuccess(amount);
            return;
        }
        // A request already in flight swallows further taps. The buy-now path above skips this
        // check because it sends no request.
        if (isBusy) {
            return;
        }
        // Checked before isBusy is set, so an offline tap leaves the window ready for another try.
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        isBusy = true;
        // The amount is sent as a string, and the token and uid are read at the moment of the tap.
        HttpRequest.getRetrofit().getAddCart(model.id, "" + amount, ToolUtils.getToken(), ToolUtils.getUid())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Cleared first so that every path below, including parse errors, frees
                        // the button for another tap.
                        isBusy = false;
                        // Retrofit gives a null body for a non-2xx reply. That case ends here with
                        // no toast and leaves the window open.
                        if (response != null && response.body() != null) {
                            try {
                                // string() reads the body once and can throw IOException, which is
                                // caught below along with JSON errors.
                                JSONObject obj = new JSONObject(response.body().string());
                                // Success needs errno "0" and a non-empty data. Any other reply
                                // shows the server's errdesc and keeps the window open.
                                if (obj.optString("errno").equals("0") && !TextUtils.isEmpty(obj.optString("data"))) {
                                    ToolUtils.toast("加入购物车成功");
                                    //通知购物车界面
                                    EventBus.getDefault().post(new UpdateCartEvent());
                                    // Dismissed after the event is posted and before the callback,
                                    // so the host receives the count with the window already
                                    // closed.
                                    dismiss();
                                    // data is the cart count after adding; another value leaves the
                                    // chosen quantity as the count.
                                    int count = amount;
                                    try {
                                        // With data "5" and amount 2 the host receives 5. With
                                        // data "1.5" parsing fails and it receives 2.
                                        count = Integer.parseInt(obj.optString("data"));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    callback.onAddCartSuccess(count);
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
                        // Any transport failure ends here. The window stays open for a retry.
                        isBusy = false;
                        ToolUtils.toast("加入购物车失败");
                    }
                });
    }
}
