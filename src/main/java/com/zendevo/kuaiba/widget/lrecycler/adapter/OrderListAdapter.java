/*
 * Binds each order to a list row whose state label and two action buttons are chosen by the
 * order's process_status string, and runs the actions those buttons trigger. Actions that need
 * only the order id start another screen with an "id" extra. Confirming receipt, cancelling and
 * paying call the server through asynchronous Retrofit requests; the JSON reply means success when
 * its "errno" is "0". Successful server actions post UpdateOrderListEvent on EventBus so a
 * subscriber can reload the list. Paying goes through showPayType, which picks WeChat, Alipay or
 * balance payment by pay_type; Alipay and balance results go through the shared mHandler, and the
 * balance flow keeps its dialog in balanceConfirmDialog until the server answers.
 */
package com.zendevo.kuaiba.widget.lrecycler.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.wechat.WeChatPayModel;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.alipay.sdk.app.PayTask;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.ApplyReGoodsActivity;
import com.zendevo.kuaiba.acitity.ApplyRefundActivity;
import com.zendevo.kuaiba.acitity.CommentMainActivity;
import com.zendevo.kuaiba.acitity.ConfirmOrderActivity;
import com.zendevo.kuaiba.acitity.ExpressActivity;
import com.zendevo.kuaiba.acitity.LoginRegisterActivity;
import com.zendevo.kuaiba.acitity.PassedRefundActivity;
import com.zendevo.kuaiba.dialog.MyDialog;
import com.zendevo.kuaiba.model.CheckLogin;
import com.zendevo.kuaiba.model.OrderItemModel;
import com.zendevo.kuaiba.model.PayResult;
import com.zendevo.kuaiba.model.UpdateOrderListEvent;
import com.zendevo.kuaiba.wxapi.WXPayDelegate;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的订单列表商品 适配器
 */

public class OrderListAdapter extends ListBaseAdapter<OrderItemModel> {

    /**
     * Used to load images with Picasso, to start each follow-up screen and to inflate and build
     * the balance confirmation dialog.
     */
    private Context context;
    /**
     * Kept only to construct the Alipay PayTask in goAliPay.
     */
    private Activity activity;
    private static final String TAG = "OrderListAdapter";
    /**
     * Holds the balance dialog last built by goBalancePay; each call replaces it, and both the
     * dialog's close button and confirmBalancePay's response dismiss whichever dialog it holds at
     * that moment.
     */
    private MyDialog balanceConfirmDialog;

    public OrderListAdapter(Context context, Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getLayoutId() {
        // Every row uses this one layout whatever its status; onBindItemHolder hides the parts a
        // given status does not need.
        return R.layout.order_list_item_layout;
    }

    /**
     * Called for each row as it is shown, often with a holder that was bound earlier to another
     * order, so state left by that order has to be overwritten before and inside the status
     * switch.
     */
    @Override
    public void onBindItemHolder(SuperViewHolder holder, int position) {


        TextView tvOrderNumber = holder.getView(R.id.tv_order_number);
        TextView tvOrderState = holder.getView(R.id.tv_order_state);
        TextView tvAllPrice = holder.getView(R.id.tv_all_price);

        TextView tvName = holder.getView(R.id.tv_name);
        TextView tvAttrs = holder.getView(R.id.tv_attrs);
        TextView tvCancelOrder = holder.getView(R.id.tv_cancel_order);
        TextView tvGoPay = holder.getView(R.id.tv_go_pay);
        holder.getView(R.id.divider);

        ImageView ivGoods = holder.getView(R.id.iv_goods);




        // Everything below sits inside the null check, so a null entry leaves the views as they
        // were.
        final OrderItemModel orderItemModel = getDataList().get(position);

        if (orderItemModel != null) {


            // Only the first goods entry supplies the picture and the product name; the name goes
            // into tvAttrs.
            if (orderItemModel.goodsList != null && orderItemModel.goodsList.size() > 0) {
                if (orderItemModel.goodsList.get(0) != null) {
                    Picasso.with(context).load(orderItemModel.goodsList.get(0).info.img_list).into(ivGoods);
                    tvAttrs.setText(orderItemModel.goodsList.get(0).info.name);
                }
            }

            // Adds up count over all goods: counts "2" and "3" give "共5件商品". Each count must be a
            // plain decimal integer string, or Integer.parseInt throws NumberFormatException out
            // of the bind.
            int sum = 0;
            for (OrderItemModel.Goods goods:orderItemModel.goodsList) {
                sum = sum + Integer.parseInt(goods.count);
            }
            tvName.setText("共"+sum+"件商品");



            tvOrderNumber.setText("订单号：" + orderItemModel.id);


            // Holders are recycled, so both buttons and their row are first reset to visible; each
            // status case below then hides what it does not use. Only the row is hidden in cases
            // 4, 5, 8, 10, 12, 13, 15, 16 and any unlisted status, which hides the buttons and any
            // listeners left from an earlier bind.
            tvCancelOrder.setVisibility(View.VISIBLE);
            tvGoPay.setVisibility(View.VISIBLE);
            ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.VISIBLE);

            // process_status must not be null here, as equals is called on it and the switch below
            // also needs a non-null String. Status "1" shows the amount due, every other status
            // the amount paid: price "12.50" with status "1" reads "需付 12.50元".
            String priceLabel = orderItemModel.process_status.equals("1") ? "需付 " : "实付 ";

            tvAllPrice.setText(priceLabel +
                    orderItemModel.price + "元");


            String orderState = "";
            // Any status not listed, including "14", leaves the state label empty and hides the
            // buttons' row.
            switch (orderItemModel.process_status) {
                // Unpaid: the left button cancels the order through the server, the right one
                // starts payment.
                case "1":
                    orderState = "未支付";

                    tvCancelOrder.setText("取消订单");
                    tvCancelOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelOrder(orderItemModel);
                        }
                    });


                    tvGoPay.setText("立即支付");
                    tvGoPay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Payment starts only for a logged-in user; otherwise the login screen
                            // opens with "intercept" set to true, and nothing here resumes the
                            // payment afterwards.
                            if (CheckLogin.hasLogin()) {
                                showPayType(orderItemModel);
                            } else {
                                Intent intent = new Intent(mContext, LoginRegisterActivity.class);
                                intent.putExtra("intercept", true);
                                context.startActivity(intent);
                            }
                        }
                    });


                    break;
                // Paid: no pay button; the refund button and its row show only for a non-zero
                // price. Only a null or empty price, "0" or "0.00" count as zero, so "0.0" still
                // shows the refund button.
                case "2":
                    orderState = "已支付";

                    tvGoPay.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(orderItemModel.price)||orderItemModel.price.equals("0")||orderItemModel.price.equals("0.00")){
                        ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);
                        tvCancelOrder.setVisibility(View.GONE);
                    }else {
                        ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.VISIBLE);
                        tvCancelOrder.setVisibility(View.VISIBLE);
                    }
                    tvCancelOrder.setText("申请退款");

                    tvCancelOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           backMoney(orderItemModel);
                        }
                    });
                    break;
                // Delivering: the right button confirms receipt through sureOrder, and the left
                // one is relabelled for logistics and opens ExpressActivity with this order's id.
                case "3":
                    orderState = "配送中";

                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.VISIBLE);
                    tvGoPay.setVisibility(View.VISIBLE);
                    tvCancelOrder.setVisibility(View.VISIBLE);
                    tvGoPay.setText("确认收货");
                    tvGoPay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sureOrder(orderItemModel);
                        }
                    });

                    tvCancelOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context,ExpressActivity.class);
                            intent.putExtra("id",orderItemModel.id);
                            context.startActivity(intent);
                        }
                    });
                    tvCancelOrder.setText("物流信息");

                    break;
                // Refund requested: the user has nothing to do, so the whole button row is hidden
                // and only the state label remains.
                case "4":
                    orderState = "已申请退款";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);


                    break;
                case "5":
                    orderState = "已完成退款";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);

                    break;
                // Refund rejected: same buttons and zero-price rule as the paid state, so a refund
                // can be requested again.
                case "6":
                    orderState = "已驳回退款";

                    tvGoPay.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(orderItemModel.price)||orderItemModel.price.equals("0")||orderItemModel.price.equals("0.00")){
                        ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);
                        tvCancelOrder.setVisibility(View.GONE);
                    }else {
                        ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.VISIBLE);
                        tvCancelOrder.setVisibility(View.VISIBLE);
                    }
                    tvCancelOrder.setText("申请退款");

                    tvCancelOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backMoney(orderItemModel);
                        }
                    });


                    break;
                // Receipt confirmed: the comment button shows only when is_evaluate is exactly
                // "0"; null, empty or any other value hides it. The return button is shown
                // regardless.
                case "7":
                    orderState = "已确认收货";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(orderItemModel.is_evaluate)||!orderItemModel.is_evaluate.equals("0")){
                        tvGoPay.setVisibility(View.GONE);
                    }else {
                        tvGoPay.setVisibility(View.VISIBLE);
                        tvGoPay.setText("撰写评论");
                        tvGoPay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, CommentMainActivity.class);
                                Bundle bundle = new Bundle();
                                // The whole order is handed to CommentMainActivity under its ORDER_ITEM_MODEL
                                // key. putSerializable requires OrderItemModel to be Serializable.
                                bundle.putSerializable(CommentMainActivity.ORDER_ITEM_MODEL, orderItemModel);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                        });

                    }


                    tvCancelOrder.setVisibility(View.VISIBLE);
                    tvCancelOrder.setText("申请退货");
                    tvCancelOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backGoods(orderItemModel);
                        }
                    });

                    break;
                case "8":
                    orderState = "已申请退货";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);
                    break;
                // Return agreed: only the left button remains, opening PassedRefundActivity with
                // the order id so the return slip can be filled in.
                case "9":
                    orderState = "已同意退货";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.VISIBLE);
                    tvCancelOrder.setVisibility(View.VISIBLE);

                    tvCancelOrder.setText("填写退货单");

                    tvGoPay.setVisibility(View.GONE);
                    tvCancelOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent();
                            intent.setClass(context, PassedRefundActivity.class);
                            intent.putExtra("id",orderItemModel.id);

                            context.startActivity(intent);

                        }
                    });
                    break;
                // States 10, 12 and 13, like 4, 5 and 8, offer no action, so only the label shows.
                case "10":
                    orderState = "用户已提交物流信息";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);
                    break;
                // Return rejected: same buttons as status "7", but the row's visibility is not set
                // in this case and comes from the reset before the switch.
                case "11":
                    orderState = "退货已驳回";
                    if (TextUtils.isEmpty(orderItemModel.is_evaluate)||!orderItemModel.is_evaluate.equals("0")){
                        tvGoPay.setVisibility(View.GONE);
                    }else {
                        tvGoPay.setVisibility(View.VISIBLE);
                        tvGoPay.setText("撰写评论");
                        tvGoPay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, CommentMainActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable(CommentMainActivity.ORDER_ITEM_MODEL, orderItemModel);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                        });

                    }
                    tvCancelOrder.setVisibility(View.VISIBLE);
                    tvCancelOrder.setText("申请退货");
                    tvCancelOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backGoods(orderItemModel);
                        }
                    });
                    break;
                case "12":
                    orderState = "退货办理中";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);
                    break;
                case "13":
                    orderState = "已完成退货";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);
                    break;
                // Orders not created or expired show only their state label.
                case "15":
                    orderState = "订单未创建";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);
                    break;
                case "16":
                    orderState = "订单已过期";
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);
                    break;
                default:
                    ((RelativeLayout) (tvCancelOrder.getParent())).setVisibility(View.GONE);
                    break;
            }


            tvOrderState.setText(orderState);

        }

    }

    /**
     * 确认收货
     * @param orderItemModel
     */
    private void sureOrder(final OrderItemModel orderItemModel) {
        // Confirms receipt of the order; with no network connection nothing is sent and nothing is
        // shown. This endpoint takes uid before token, while cancelOrder takes token first, so
        // each call must follow its own endpoint's order. Retrofit on Android delivers these
        // callbacks on the main thread, where the toasts and EventBus posts run.
        if (ToolUtils.isNetworkConnected()){
            HttpRequest.getRetrofit().isGet(ToolUtils.getUid(),ToolUtils.getToken(),orderItemModel.id
            )
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // A failed HTTP status has no body.
                                if (response.body() == null) {
                                    ToolUtils.toast("操作失败");
                                    return;
                                }
                                // string() reads the whole body once and may throw IOException;
                                // that, or a JSONException for a body that is not a JSON object,
                                // ends in the failure toast.
                                JSONObject jsonObject = new JSONObject(response.body().string());

                                // errno "0" is success; any other value shows the server's errdesc
                                // text.
                                if (jsonObject.optString("errno").equals("0")){
                                    ToolUtils.toast("确认成功");
                                    // 刷新订单列表
                                    EventBus.getDefault().post(new UpdateOrderListEvent());
                                }else {
                                    ToolUtils.toast(jsonObject.optString("errdesc"));
                                }

                            } catch (JSONException e) {
                                ToolUtils.toast("操作失败");
                            } catch (IOException e) {
                                ToolUtils.toast("操作失败");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            ToolUtils.toast("操作失败");
                        }
                    });
        }
    }


    /**
     * Cancels an unpaid order without checking the network first. A missing body or a network
     * failure shows no message; a non-zero errno shows a fixed failure toast instead of the
     * server's text.
     */
    private void cancelOrder(final OrderItemModel orderItemModel) {
        HttpRequest.getRetrofit().cancelOrder(ToolUtils.getToken(), ToolUtils.getUid(), orderItemModel.id)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response != null && response.body() != null) {
                                JSONObject jsonObject = new JSONObject(response.body().string());

                                if ((jsonObject.optString("errno")).equals("0")) {
                                    ToolUtils.toast("取消订单成功");
                                    // 刷新订单列表
                                    EventBus.getDefault().post(new UpdateOrderListEvent());

                                } else {
                                    ToolUtils.toast("取消订单失败");
                                }

                            }
                        } catch (JSONException e) {
                            ToolUtils.toast("取消订单失败");
                        } catch (IOException e) {
                            ToolUtils.toast("取消订单失败");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });


    }

    private void goWechatPay(final OrderItemModel item) {
        // Requests WeChat payment parameters for this order; the constant arguments are passed as
        // they stand.
        HttpRequest.getRetrofit().payApiCall(item.id, "1", "", ToolUtils.getToken(), ToolUtils.getUid(), "1")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response != null && response.body() != null) {
                                JSONObject jsonObject = new JSONObject(response.body().string());

                                Log.v("zdxpay", "  pay  " + jsonObject.toString());

                                // The parameters reach WXPayDelegate only when errno is "0", a
                                // data object is present and it yields both wechatOrder and
                                // wechatJS; if either part is missing nothing happens, and a
                                // non-zero errno shows errdesc only when that text is non-empty.
                                if (jsonObject.optString("errno").equals("0") && jsonObject.has("data")) {
                                    WeChatPayModel wechatModel = new WeChatPayModel(jsonObject.optJSONObject("data"));
                                    if (wechatModel != null && wechatModel.wechatOrder != null && wechatModel.wechatJS != null) {
                                        new WXPayDelegate().weChatPay(context, wechatModel);
                                    }
                                } else if (!TextUtils.isEmpty(jsonObject.optString("errdesc"))) {
                                    ToolUtils.toast(jsonObject.optString("errdesc"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToolUtils.toast("支付失败");

                        } catch (IOException e) {
                            e.printStackTrace();
                            ToolUtils.toast("支付失败");

                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the adapter, so
     * messages sent from the Alipay worker thread are handled there, where toasts and EventBus
     * posts run. SDK_PAY_FLAG messages carry the Alipay result map, BALANCE_PAY_FLAG messages a
     * Boolean.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ConfirmOrderActivity.SDK_PAY_FLAG:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    Log.v("zdxpay", "   payresult  ->  " + payResult.toString());
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only result status "9000" leads to the success toast; any other status shows
                    // the failure toast. The list is refreshed in both cases.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToolUtils.toast("支付成功");
                    } else {
                        ToolUtils.toast("支付失败");

                    }
                    // 刷新订单列表
                    EventBus.getDefault().post(new UpdateOrderListEvent());

                    break;
                case ConfirmOrderActivity.BALANCE_PAY_FLAG:
                    // msg.obj must be a Boolean; confirmBalancePay sends only an autoboxed true,
                    // so the success toast shows and the refresh follows.
                    Boolean status = (Boolean)msg.obj;
                    if (status) {
                        ToolUtils.toast("支付成功");
                    }
                    // 余额支付，刷新订单列表
                    EventBus.getDefault().post(new UpdateOrderListEvent());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 余额支付确认
     */
    private void confirmBalancePay(String orderId) {
        // Submits the balance payment for one order id. The dialog is dismissed as soon as a
        // response with a body arrives, before parsing; a response without a body leaves it open
        // and shows the error toast.
        Log.d(TAG, "Begin balance orderId: " + orderId);
        HttpRequest.getRetrofit().balancePay(orderId, ToolUtils.getUid(), ToolUtils.getToken(), "1")
                .enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response != null && response.body() != null) {
                                if (balanceConfirmDialog != null && balanceConfirmDialog.isShowing()) {
                                    balanceConfirmDialog.dismiss();
                                }

                                JSONObject jsonObject = new JSONObject(response.body().string());
                                Log.v(TAG, " 余额支付:   " + jsonObject.toString());

                                // Success needs errno "0" and data exactly "1". It is reported
                                // through mHandler, which shows the toast and refreshes the list;
                                // any other reply only shows 支付出错.
                                if (jsonObject.optString("errno").equals("0") && jsonObject.optString("data").equals("1")) {
                                    Message msg = new Message();
                                    msg.what = ConfirmOrderActivity.BALANCE_PAY_FLAG;
                                    msg.obj = true;
                                    mHandler.sendMessage(msg);
                                } else {
                                    ToolUtils.toast("支付出错");
                                }

                            } else {
                                ToolUtils.toast("支付出错");
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "Balance Pay failed.", e);
                            balanceConfirmDialog.dismiss();
                            ToolUtils.toast("支付出错");
                        } catch (IOException e) {
                            Log.d(TAG, "Balance Pay failed.", e);
                            balanceConfirmDialog.dismiss();
                            ToolUtils.toast("支付出错");
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure leaves the dialog open and shows the generic network
                        // error toast.
                        ToolUtils.toastNetError();
                    }
                });
    }

    /**
     * 余额支付
     */
    private void goBalancePay(final OrderItemModel orderItem) {
        // Builds and shows a fresh confirmation dialog on every call; nothing is charged until its
        // confirm button calls confirmBalancePay. The view is inflated without a parent and then
        // given to MyDialog as its content.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_confirm_balance_pay, null);
        view.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (balanceConfirmDialog != null && balanceConfirmDialog.isShowing()) {
                    balanceConfirmDialog.dismiss();
                }
            }
        });

        view.findViewById(R.id.tv_confirm_zhifu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBalancePay(orderItem.id);
            }
        });
        TextView totalPriceTextView = view.findViewById(R.id.tv_confirm_totalprice);
        TextView afterDotTextView = view.findViewById(R.id.tv_confirm_after_dot);
        balanceConfirmDialog = new MyDialog(context, view, R.style.ConfirmDialogTheme);

        // 从订单中拿到价格信息并且拆分显示
        String[] priceItems = orderItem.price.split("[^\\d]");
        if (priceItems.length == 2) {
            totalPriceTextView.setText(priceItems[0]);
            afterDotTextView.setText(priceItems[1]);
        } else {
            totalPriceTextView.setText(orderItem.price);
            afterDotTextView.setText("00");
        }
        balanceConfirmDialog.show();

    }

    /**
     * Requests signed Alipay order info and, when errno is "0" and data is non-empty, runs the
     * Alipay SDK with it. A non-zero errno, empty data, a missing body, a parse error or a network
     * failure shows nothing; exceptions are only printed.
     */
    private void goAliPay(final OrderItemModel orderItemModel) {
        HttpRequest.getRetrofit().alipayForApp(orderItemModel.id, ToolUtils.getUid(), ToolUtils.getToken(), "1")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        try {
                            if (response != null && response.body() != null) {

                                JSONObject jsonObject = new JSONObject(response.body().string());

                                Log.v("zdxpay", " 阿里支付相关信息  " + jsonObject.toString());

                                if (jsonObject.optString("errno").equals("0")) {
                                    if (!TextUtils.isEmpty(jsonObject.optString("data"))) {

                                        final String orderInfo = jsonObject.optString("data");
                                        // The SDK is hosted by the stored activity; its result map
                                        // goes to mHandler as SDK_PAY_FLAG, and the handler
                                        // decides between the success and failure toasts.
                                        Runnable payRunnable = new Runnable() {

                                            @Override
                                            public void run() {
                                                // 构造PayTask 对象
                                                PayTask alipay = new PayTask(activity);
                                                // 调用支付接口，获取支付结果
                                                Map<String, String> result = alipay.payV2(orderInfo, true);

                                                Message msg = new Message();
                                                msg.what = ConfirmOrderActivity.SDK_PAY_FLAG;
                                                msg.obj = result;
                                                mHandler.sendMessage(msg);

                                            }
                                        };
                                        // payV2 会阻塞，放在子线程中调用
                                        Thread payThread = new Thread(payRunnable);
                                        payThread.start();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
    }

    /**
     * 退货
     *
     * @param orderItemModel
     */
    private void backGoods(OrderItemModel orderItemModel) {
        // Opens the return-goods application, passing the order id as the "id" extra.
        Intent intent = new Intent();
        intent.setClass(context, ApplyReGoodsActivity.class);
        intent.putExtra("id",orderItemModel.id);
        context.startActivity(intent);
    }

    /**
     * 退款
     *
     * @param orderItemModel
     */
    private void backMoney(OrderItemModel orderItemModel) {
        // Opens the refund application, passing the order id as the "id" extra.
        Intent intent = new Intent();
        intent.setClass(context, ApplyRefundActivity.class);
        intent.putExtra("id",orderItemModel.id);
        context.startActivity(intent);
    }

    /**
     * 按订单的支付方式选择微信、支付宝或余额支付
     * @param orderItemModel
     */
    private void showPayType(OrderItemModel orderItemModel) {
        // pay_type picks the channel: "1" WeChat, "2" Alipay, "3" balance. A null order, an empty
        // pay_type or any other value does nothing, so the pay button then has no visible effect.
        if (orderItemModel != null && !TextUtils.isEmpty(orderItemModel.pay_type)) {
            switch (orderItemModel.pay_type) {
                case "1":
                    goWechatPay(orderItemModel);
                    break;
                case "2":
                    goAliPay(orderItemModel);
                    break;
                case "3":
                    goBalancePay(orderItemModel);
                    break;
            }
        }
    }
}
