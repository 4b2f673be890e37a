/*
 * Loads a prepared order by the id passed in the intent and shows its address, goods, price,
 * coupon, shipping and payment options in a recycler list with a header and a footer view, then
 * submits payment. Loading is a chain of callbacks: prepareInfo fills both views and the list,
 * then the balance request runs, then the pay-method list, so the total price is known before the
 * balance is compared with it. Paying is a second chain started by the buy button: the pay type is
 * saved, then the remark, then the order is created and handed to WeChat pay, Alipay or a balance
 * confirmation dialog according to payType. Both inner views write the shared fields payType,
 * hasCheckAddress and totalPrice, which the pay chain reads later. Alipay and balance results come
 * back through mHandler, which opens the order web page and closes the screen.
 */
package com.zendevo.kuaiba.acitity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.wechat.WeChatPayModel;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.alipay.sdk.app.PayTask;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.dialog.MyDialog;
import com.zendevo.kuaiba.model.ChangeAddress;
import com.zendevo.kuaiba.model.OrderModel;
import com.zendevo.kuaiba.model.PayResult;
import com.zendevo.kuaiba.model.WebviewDelegate;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.OrderAdapter;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;
import com.zendevo.kuaiba.widget.lrecycler.view.ArrowRefreshHeader;
import com.zendevo.kuaiba.wxapi.WXPayDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//确认订单
public class ConfirmOrderActivity extends BaseActivity {

    private LRecyclerView lRecyclerView;
    private ImageView iv_back;
    private TextView tv_title, tv_to_pay, tv_buy;
    private ArrowRefreshHeader orderRefreshHeader;
    private OrderAdapter orderAdapter = null;
    private OrderHeaderView orderHeaderView;
    private OrderFooterView orderFooterView;
    /**
     * Backing list for OrderAdapter and for item clicks; initData clears and refills this same
     * instance instead of replacing it, so the adapter keeps seeing the current goods.
     */
    private List<OrderModel.OrderGoods> orderList = new ArrayList<>();
    private static final String TAG = "ConfirmOrderActivity";
    /**
     * Intent extra keys read in onCreate: ORDER_ID gives mId, PRE_ORDER turns on the bottom pay
     * bar and the footer's pay listeners, and QIANGGOU is passed to OrderAdapter.
     */
    public static final String ORDER_ID = "order_id";
    public static final String PRE_ORDER = "pre_order";
    public static final String QIANGGOU = "qianggou";
    private LRecyclerViewAdapter orderRecyclerViewAdapter = null;
    private RelativeLayout rl_bottom;
    /**
     * Order id from the intent; every server call in this class sends it, and it stays null when
     * the extra is absent.
     */
    private String mId;
    private Context context;
    private boolean isPreOrder = false;
    /**
     * Set by OrderHeaderView.updateUI when the loaded order has both a consignee and a phone;
     * updateRemark stops the pay chain with a toast while it is false.
     */
    private boolean hasCheckAddress = false;
    private boolean isQiangGou = false;
    /**
     * Selected pay method as the code sent to updatePayMethod: "1" leads to goWXpay, "2" to
     * goAliPay and "3" to the balance dialog in createOrderAndPay. It starts as "1", matching the
     * WeChat checkbox checked in the footer's init, and is overwritten by updatePayList and the
     * footer checkbox listeners.
     */
    private String payType = "1";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets changeAddress(ChangeAddress) receive address events; it is undone in
        // onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.confirmorderactivity);
        context = this;
        Intent intent = getIntent();
        // Without an intent mId stays null and both flags stay false, so the screen opens in the
        // non-pre-order layout.
        if (intent != null) {
            mId = intent.getStringExtra(ORDER_ID);
            isPreOrder = intent.getBooleanExtra(PRE_ORDER, false);
            isQiangGou = intent.getBooleanExtra(QIANGGOU, false);
        }

        tv_to_pay = (TextView) findViewById(R.id.tv_to_pay);
        tv_buy = (TextView) findViewById(R.id.tv_buy);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rl_bottom = ((RelativeLayout) findViewById(R.id.rl_bottom));

        tv_title.setText("确认订单");

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The buy button starts the pay chain with the pay type selected at the moment of the tap.
        tv_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPayType(payType);

            }
        });
        // The layout manager must be set before initAdapter attaches the adapter, and initAdapter
        // must run before initData because the data callback writes into the header, footer and
        // adapter that initAdapter creates.
        lRecyclerView = (LRecyclerView) findViewById(R.id.lRecyclerView);
        lRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        orderHeaderView = new OrderHeaderView(this);
        initAdapter();
        initData();
        // The bottom bar holding the buy button is shown only for a pre-order, so the pay chain
        // can start only in that mode.
        if (isPreOrder) {
            rl_bottom.setVisibility(View.VISIBLE);
        } else {
            rl_bottom.setVisibility(View.GONE);
        }

        //初始化二次确认余额支付弹窗
        View balanceConfirmView = LayoutInflater.from(this).inflate(R.layout.layout_confirm_balance_pay, null);
        balanceConfirmView.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (balanceConfirmDialog != null && balanceConfirmDialog.isShowing()) {
                    balanceConfirmDialog.dismiss();
                }
            }
        });
        balanceConfirmView.findViewById(R.id.tv_confirm_zhifu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmBalancePay();
            }
        });
        // The dialog shows the total split in two views, integer part and fraction part, filled by
        // showConfirmBalancePayDialog just before it is shown.
        tv_confirm_totalprice = (TextView) balanceConfirmView.findViewById(R.id.tv_confirm_totalprice);
        tv_confirm_after_dot = (TextView) balanceConfirmView.findViewById(R.id.tv_confirm_after_dot);
        // The balance dialog is built once and reused; showConfirmBalancePayDialog and
        // confirmBalancePay both expect it to exist.
        balanceConfirmDialog = new MyDialog(this, balanceConfirmView
                , R.style.ConfirmDialogTheme);
    }

    /**
     * Request code for the coupon picker opened from the footer's coupon row, and the result code
     * that picker must return for onActivityResult to apply the coupon.
     */
    public static final int COUPON_CODE = 666;
    public static final int COUPON_RESULT = 667;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a coupon pick that returns data is handled; the address picker started with request
        // code 0 falls through here, and the address update path shown in this class is the
        // ChangeAddress event.
        if (requestCode == COUPON_CODE && resultCode == COUPON_RESULT && data != null) {
            String couponId = data.getStringExtra("coupon_id");
            if (TextUtils.isEmpty(couponId)) {
                Log.v("zdx6666", "COUPON_ID ===  NULL  ");
            } else {
                // The progress dialog is dismissed on every outcome: in the finally block after
                // parsing, in the no-body branch and in onFailure.
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.show();
                HttpRequest.getRetrofit().setCoupon(ToolUtils.getToken(), ToolUtils.getUid(), mId, couponId).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null && response.body() != null) {
                            try {
                                JSONObject json = new JSONObject(response.body().string());
                                // On success the whole order is reloaded through initData, so the
                                // price and coupon text come from the server rather than being
                                // computed on the device.
                                if (json.optString("errno").equals("0")) {
                                    ToolUtils.toast("添加成功");
                                    initData();
                                } else {
                                    ToolUtils.toast(json.optString("errdesc"));
                                }
                            } catch (JSONException e) {
                                ToolUtils.toastNetError();
                            } catch (IOException e) {
                                ToolUtils.toastNetError();
                            } finally {
                                progressDialog.dismiss();
                            }
                        } else {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        progressDialog.dismiss();
                    }


                });
            }

        }
    }

    /**
     * List header showing the shipping address; as an inner class it can set the activity's
     * hasCheckAddress and start activities on its behalf.
     */
    public class OrderHeaderView extends RelativeLayout {
        private TextView tv_address, tv_no_address, tv_phone;
        private RelativeLayout rl_address;

        public OrderHeaderView(Context context) {
            super(context);
            init(context);
        }

        public OrderHeaderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public OrderHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        /**
         * An address counts as present only with a non-empty consignee and phone. Example:
         * consignee "A" and phone "123" show "A    123" and set hasCheckAddress to true, while a
         * missing phone hides both lines and shows the no-address prompt. Each call replaces the
         * row's click listener.
         */
        public void updateUI(OrderModel orderModel) {
            if (orderModel.ship_address != null && !TextUtils.isEmpty(orderModel.ship_address.consignee) && !TextUtils.isEmpty(orderModel.ship_address.telphone)) {
                hasCheckAddress = true;
                tv_no_address.setVisibility(View.GONE);
                tv_phone.setVisibility(View.VISIBLE);
                tv_phone.setText(orderModel.ship_address.consignee + "    " + orderModel.ship_address.telphone);
                tv_address.setVisibility(View.VISIBLE);
                // Province, city, district and street are joined with no separator between them.
                tv_address.setText(orderModel.ship_address.province_str + orderModel.ship_address.city_str + orderModel.ship_address.district_str + orderModel.ship_address.address);
                rl_address.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), MyAddressActivity.class);
                        // Both branches open MyAddressActivity with request code 0; this branch
                        // adds from_order, the empty-address branch passes an empty extras bundle
                        // instead.
                        intent.putExtra("from_order", true);
                        startActivityForResult(intent, 0);
                    }
                });
            } else {
                hasCheckAddress = false;
                tv_phone.setVisibility(View.GONE);
                tv_address.setVisibility(View.GONE);
                tv_no_address.setVisibility(View.VISIBLE);
                rl_address.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), MyAddressActivity.class);
                        intent.putExtras(new Bundle());
                        startActivityForResult(intent, 0);
                    }
                });
            }
        }

        /**
         * Inflates the header layout into this view and binds its fields; every constructor calls
         * it, so the fields are set before updateUI can run.
         */
        private void init(Context context) {
            inflate(context, R.layout.order_header_layout, this);
            tv_address = (TextView) findViewById(R.id.tv_address);
            tv_no_address = (TextView) findViewById(R.id.tv_no_address);
            rl_address = (RelativeLayout) findViewById(R.id.rl_address);
            tv_phone = (TextView) findViewById(R.id.tv_phone);
        }

    }

    /**
     * List footer with the price, coupon, shipping, remark, balance and pay-method rows; it writes
     * payType and totalPrice on the activity, and the activity reads et_remark directly when
     * paying and pausing.
     */
    public class OrderFooterView extends RelativeLayout {
        private TextView tv_price,
                tv_coupon,//优惠券优惠的钱数
                tv_yunfei,//是否免运费？
                tv_balance_content,//当前余额
                tv_balance_not_enough;//余额不足时显示
        private RelativeLayout rl_coupon, rl_zhifubao, rl_weixin, rl_balance;
        private CheckBox cb_zhifubao, cb_weixin, cb_balance;

        private EditText et_remark;
        private ImageView iv_balance_pay;

        public OrderFooterView(Context context) {
            super(context);
            init(context);
        }

        public OrderFooterView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public OrderFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        /**
         * Shows a row for each code present and checks the codes in the order "3", "2", "1", so
         * the last one present decides payType. Example: ["1","2","3"] ends with payType "1" and
         * WeChat checked; ["2","3"] ends with "2" and Alipay checked; ["3"] alone gives "3"
         * without touching any checkbox. A null or empty list hides the Alipay and WeChat rows but
         * leaves the balance row as it was.
         */
        public synchronized void updatePayList(List<String> list) {
            if (list != null && list.size() > 0) {
                if (list.contains("3")) {
                    rl_balance.setVisibility(VISIBLE);
                    payType = "3";
                } else
                    rl_balance.setVisibility(GONE);
                if (list.contains("2")) {
                    rl_zhifubao.setVisibility(VISIBLE);
                    cb_zhifubao.setChecked(true);
                    payType = "2";
                    cb_weixin.setChecked(false);
                } else
                    rl_zhifubao.setVisibility(GONE);


                if (list.contains("1")) {
                    rl_weixin.setVisibility(VISIBLE);
                    cb_weixin.setChecked(true);
                    payType = "1";
                    cb_zhifubao.setChecked(false);
                } else
                    rl_weixin.setVisibility(GONE);
            } else {
                rl_zhifubao.setVisibility(GONE);
                rl_weixin.setVisibility(GONE);
            }

        }

        //"(当前余额¥10.00)"
        public void updateBalanceInfo(String balance) {
            // The raw balance is divided by 100 and shown with two decimals, so "1050" shows
            // ¥10.50 and an empty value shows ¥0.00. A non-numeric value makes parseFloat throw,
            // which the catch in getBalanceInfo turns into a network-error toast.
            tv_balance_content.setText("(当前余额¥" + String.format("%.2f", TextUtils.isEmpty(balance) ? 0f : Float.parseFloat(balance) / 100) + ")");
            // With no total loaded only the text is updated; on the initData path the footer's
            // updateUI has already set totalPrice before getBalanceInfo runs.
            if(TextUtils.isEmpty(totalPrice)) return;
            if (TextUtils.isEmpty(balance)){
                cb_balance.setVisibility(GONE);
                tv_balance_not_enough.setVisibility(VISIBLE);
                iv_balance_pay.setImageResource(R.drawable.balance_not_enough);
                return;
            }

            // Enough means balance / 100 is at least the total: "5000" against "49.90" gives 50.0
            // >= 49.9 and shows the balance checkbox, while "4000" hides it and shows the
            // not-enough text and image.
            if(Float.valueOf(balance) / 100 >= Float.valueOf(totalPrice)){
                cb_balance.setVisibility(VISIBLE);
                tv_balance_not_enough.setVisibility(GONE);
                iv_balance_pay.setImageResource(R.drawable.balance_enough);
            } else {
                cb_balance.setVisibility(GONE);
                tv_balance_not_enough.setVisibility(VISIBLE);
                iv_balance_pay.setImageResource(R.drawable.balance_not_enough);
            }
        }

        /**
         * Stores the order price in totalPrice for the balance check and the confirm dialog, then
         * fills the fields. Outside pre-order mode the pay controls get no listeners and WeChat
         * and balance are unchecked; in pre-order mode every row and checkbox gets one. A null
         * order leaves everything unchanged.
         */
        public void updateUI(final OrderModel orderModel) {
            if (null == orderModel) return;
            totalPrice = orderModel.price;
            if (!isPreOrder) {

                cb_zhifubao.setClickable(false);
                cb_weixin.setChecked(false);
                cb_balance.setChecked(false);
                et_remark.setClickable(false);

            } else {

                et_remark.setClickable(true);

                // A row click checks its own box and unchecks the other visible ones; the checkbox
                // listeners below are what actually set payType.
                rl_weixin.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cb_weixin.setChecked(true);
                        if (rl_zhifubao.getVisibility() == View.VISIBLE)
                            cb_zhifubao.setChecked(false);
                        if (rl_balance.getVisibility() == VISIBLE)
                            cb_balance.setChecked(false);

                    }
                });

                rl_zhifubao.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        cb_zhifubao.setChecked(true);
                        if (rl_weixin.getVisibility() == View.VISIBLE)
                            cb_weixin.setChecked(false);
                        if (rl_balance.getVisibility() == VISIBLE)
                            cb_balance.setChecked(false);


                    }
                });

                rl_balance.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cb_balance.setChecked(true);
                        if (rl_weixin.getVisibility() == View.VISIBLE)
                            cb_weixin.setChecked(false);
                        if (rl_zhifubao.getVisibility() == View.VISIBLE)
                            cb_zhifubao.setChecked(false);
                    }
                });

                // Checking a box sets payType and unchecks the other two; those uncheck calls fire
                // the other listeners with isChecked false, which do nothing, so the chain stops
                // after one step.
                cb_weixin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            payType = "1";
                            cb_zhifubao.setChecked(false);
                            cb_balance.setChecked(false);
                        }
                    }
                });

                cb_zhifubao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            payType = "2";
                            cb_weixin.setChecked(false);
                            cb_balance.setChecked(false);
                        }
                    }
                });

                cb_balance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            payType = "3";
                            cb_weixin.setChecked(false);
                            cb_zhifubao.setChecked(false);
                        }
                    }
                });
            }

            tv_price.setText("¥" + orderModel.price);

            if (orderModel.coupon != null && !TextUtils.isEmpty(orderModel.coupon.type) && !TextUtils.isEmpty(orderModel.coupon.conditions)) {
                String priceNum;
                // A trailing ".00" is stripped only when something comes before it: "10.00"
                // becomes "10", "0.00" becomes "0", and "10.50" stays as it is. Coupon type "1"
                // then reads 立减10元, and any other type reads 满{conditions}元减10元, for example
                // 满100元减10元.
                if (!TextUtils.isEmpty(orderModel.coupon.price) && orderModel.coupon.price.length() > 3
                        && orderModel.coupon.price.endsWith(".00")) {
                    priceNum = orderModel.coupon.price.substring(0, orderModel.coupon.price.length() - 3);
                } else {
                    priceNum = orderModel.coupon.price;
                }
                String coupon = (!TextUtils.isEmpty(orderModel.coupon.type) && orderModel.coupon.type.equals("1")) ? "立减" + priceNum + "元"
                        : "满" + orderModel.coupon.conditions + "元减" + priceNum + "元";
                tv_coupon.setText(TextUtils.isEmpty(coupon) ? "" : coupon);
            } else
                tv_coupon.setText("");

            // The picker receives the order price, and its reply is handled in onActivityResult
            // under COUPON_CODE, which applies the coupon and reloads the order.
            rl_coupon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到优惠券页面
                    Intent intent = new Intent(context, DiscountActivity.class);
                    intent.putExtra("is_check", true);//是否是选取优惠券页面
                    intent.putExtra("price", orderModel.price);//票面价格
                    ConfirmOrderActivity.this.startActivityForResult(intent, COUPON_CODE);
                }
            });

            // is_free_shipping "1" shows the free-shipping text; any other value shows
            // deliver_price after a yuan sign.
            if (orderModel.is_free_shipping.equals("1")) {
                tv_yunfei.setText("免运费");
            } else {
                tv_yunfei.setText("¥" + orderModel.deliver_price);
            }
            // This replaces any typed remark with the server's; initData restores the remark saved
            // in onPause right after this call returns.
            et_remark.setText(orderModel.remark);
            // The bottom bar total always equals the order price shown in the footer.
            tv_to_pay.setText("实付：¥" + orderModel.price);
        }

        private void init(Context context) {
            inflate(context, R.layout.order_footer_layout, this);
            rl_coupon = (RelativeLayout) findViewById(R.id.rl_coupon);
            rl_zhifubao = (RelativeLayout) findViewById(R.id.rl_zhifubao);
            rl_weixin = (RelativeLayout) findViewById(R.id.rl_weixin);
            rl_balance = (RelativeLayout) findViewById(R.id.rl_balance);
            tv_price = (TextView) findViewById(R.id.tv_price);
            tv_coupon = (TextView) findViewById(R.id.tv_coupon);
            tv_yunfei = (TextView) findViewById(R.id.tv_yunfei);
            iv_balance_pay = (ImageView) findViewById(R.id.iv_balance_pay);
            tv_balance_content = (TextView) findViewById(R.id.tv_balance_content);
            tv_balance_not_enough = (TextView) findViewById(R.id.tv_balance_not_enough);
            cb_zhifubao = (CheckBox) findViewById(R.id.cb_zhifubao);
            cb_weixin = (CheckBox) findViewById(R.id.cb_weixin);
            cb_balance = (CheckBox) findViewById(R.id.cb_balance);
            et_remark = (EditText) findViewById(R.id.et_remark);
            // The WeChat box starts checked to match payType's initial "1" before updatePayList
            // runs.
            cb_weixin.setChecked(true);
        }

    }

    /**
     * Builds the header and footer, wraps OrderAdapter in LRecyclerViewAdapter with both attached,
     * and opens goods detail on item click. Pull refresh is turned off, yet a refresh header with
     * an empty visibility callback is still installed.
     */
    private void initAdapter() {
        orderHeaderView = new OrderHeaderView(this);
        orderFooterView = new OrderFooterView(this);

        orderAdapter = new OrderAdapter(this, isQiangGou);
        orderAdapter.setDataList(orderList);
        orderRecyclerViewAdapter = new LRecyclerViewAdapter(orderAdapter);
        orderRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The clicked goods' good_id is passed to the detail screen under the key "goods".
                OrderModel.OrderGoods model = orderList.get(position);
                Intent intent = new Intent(ConfirmOrderActivity.this, NormalGoodsDetailActivity.class);
                intent.putExtra("goods", model.good_id);
                ConfirmOrderActivity.this.startActivity(intent);
            }
        });

        lRecyclerView.setPullRefreshEnabled(false);
        orderRecyclerViewAdapter.addHeaderView(orderHeaderView);
        orderRecyclerViewAdapter.addFooterView(orderFooterView);

        orderRefreshHeader = new ArrowRefreshHeader(this, new ArrowRefreshHeader.onLoadingVisible() {
            @Override
            public void onVisibility(int visiblity) {
            }
        });
        lRecyclerView.setRefreshHeader(orderRefreshHeader);
        lRecyclerView.setAdapter(orderRecyclerViewAdapter);
    }

    //确认订单接口
    private void initData() {
        // Offline, a toast is shown and no request is sent, so the header, footer and list keep
        // what they showed before.
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }

        HttpRequest.getRetrofit().prepareInfo(ToolUtils.getToken(), ToolUtils.getUid(), mId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {

                        JSONObject result = new JSONObject(response.body().string());
                        Log.v(TAG, "   --------prepare order " + result.toString());
                        // A reply whose errno is not "0" is ignored without a message; only
                        // success continues to getBalanceInfo, which in turn calls getPayList.
                        if (result.optString("errno").equals("0")) {
                            JSONObject data = result.optJSONObject("data");
                            OrderModel orderModel = new OrderModel(data);
                            // Header before footer; the footer call sets totalPrice, which the
                            // balance step started at the end of this block depends on.
                            orderHeaderView.updateUI(orderModel);
                            orderFooterView.updateUI(orderModel);
                            // Restores the remark captured in onPause, because the footer's
                            // updateUI just replaced et_remark with the server's value; reloads
                            // after the coupon screen or an address change would otherwise drop
                            // what the user typed.
                            if (!TextUtils.isEmpty(remark))
                                orderFooterView.et_remark.setText(remark);
                            // The list is refilled in place, and the adapter and recycler are
                            // notified only when the order has goods.
                            orderList.clear();
                            orderList.addAll(orderModel.goodsArrayList);
                            if (orderList.size() > 0) {
                                lRecyclerView.setVisibility(View.VISIBLE);
                                orderAdapter.setDataList(orderList);
                                lRecyclerView.refreshComplete(orderList.size());
                                orderRecyclerViewAdapter.notifyDataSetChanged();
                            }
                            //获取余额
                            getBalanceInfo();
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "parse rsp data to json failed", e);
                    } catch (IOException e) {
                        ToolUtils.toastNetError();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ToolUtils.toastNetError();
            }
        });


    }

    /**
     * 支付
     * 余额支付
     */
    public static final int SDK_PAY_FLAG = 1;
    /**
     * Message codes for mHandler: SDK_PAY_FLAG carries the Alipay result map and BALANCE_PAY_FLAG
     * carries a Boolean.
     */
    public static final int BALANCE_PAY_FLAG = 2;
    private MyDialog balanceConfirmDialog;
    private TextView tv_confirm_totalprice;
    private TextView tv_confirm_after_dot;
    /**
     * Order price as received, e.g. "49.90", set by the footer's updateUI and read by
     * updateBalanceInfo and showConfirmBalancePayDialog.
     */
    private String totalPrice;
    //二次确认余额支付
    private void confirmBalancePay() {
        // Runs from the dialog's confirm button, after createOrderAndPay has already created the
        // order. Success needs errno "0" and data "1" and is posted to mHandler as true; any other
        // reply only shows a toast.
        Log.d(TAG, "Begin balance orderId: " + mId);
        HttpRequest.getRetrofit().balancePay(mId, ToolUtils.getUid(), ToolUtils.getToken(), "1")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null && response.body() != null) {
                            try {
                                // The dialog closes as soon as a body arrives, before parsing,
                                // whether or not the payment went through; with no body or a
                                // network failure it stays open.
                                if(balanceConfirmDialog != null && balanceConfirmDialog.isShowing()){
                                    balanceConfirmDialog.dismiss();
                                }
                                JSONObject json = new JSONObject(response.body().string());
                                Log.v(TAG, " 余额支付:   "+json.toString());
                                if (json.optString("errno").equals("0") && json.optString("data").equals("1")) {//支付状态
                                    Message msg = new Message();
                                    msg.what = BALANCE_PAY_FLAG;
                                    msg.obj = true;
                                    mHandler.sendMessage(msg);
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
                        } else {
                            ToolUtils.toast("支付出错");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        ToolUtils.toastNetError();
                    }
                });
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper and handleMessage can touch views and finish the activity even when
     * the message is sent from the Alipay worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    Log.v(TAG, "   payresult  ->  "+payResult.toString());
                    final String resultInfo = payResult.getResult();
                    final String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToolUtils.toast("支付成功");
                    } else {
                        ToolUtils.toast("支付失败");
                    }
                    // Whether the status means success or failure, the order page is opened and
                    // this screen is closed.
                    WebviewDelegate.startWebViewActivty(context, "kb://order/", null);
                    finish();
                    break;
                }
                case BALANCE_PAY_FLAG:{
                    // The Boolean is unboxed, and only true acts; confirmBalancePay only ever
                    // sends true.
                    if((Boolean) msg.obj){
                        ToolUtils.toast("支付成功");
                        WebviewDelegate.startWebViewActivty(context, "kb://order/", null);
                        finish();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Offline it does nothing, so getPayList is skipped as well and the pay rows keep their
     * current visibility. An errno other than "0" or any exception, including a bad balance
     * number, shows the network error and ends the loading chain.
     */
    private void getBalanceInfo(){
        if(ToolUtils.isNetworkConnected()){
            HttpRequest.getRetrofit().getBalanceInfo(ToolUtils.getToken(), ToolUtils.getUid())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if(response != null && response.body() != null){
                                try {
                                    String jsonStr = response.body().string();
                                    Log.d(TAG, "Balance result " + jsonStr);
                                    JSONObject jsonObject = new JSONObject(jsonStr);
                                    if(jsonObject.optString("errno").equals("0")){
                                        // The balance is passed on as the raw data string;
                                        // updateBalanceInfo does the division by 100.
                                        String balance = jsonObject.optString("data");
                                        orderFooterView.updateBalanceInfo(balance);
                                        //支付方式
                                        getPayList();
                                    } else {
                                        ToolUtils.toastNetError();
                                    }
                                } catch (Exception e){
                                    Log.e(TAG,"read rsp failed.", e);
                                    ToolUtils.toastNetError();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "Get balance rsp failed.", t);
                            ToolUtils.toastNetError();
                        }
                    });
        }
    }

    /**
     * Blocks repeated taps on the buy button while updatePayMethod is in flight; it is cleared
     * when that request finishes, not when the rest of the pay chain does.
     */
    private boolean isTypeBusy = false;

    /**
     * 确认生成订单，调用各种支付API
     */
    private void createOrderAndPay() {
        // Last step of the pay chain, reached from updateRemark. A not_to_pay of "1" skips payment
        // and opens the order page; otherwise the payType field at response time picks the path,
        // and a value other than "1", "2" or "3" does nothing.
        HttpRequest.getRetrofit().createOrder(ToolUtils.getToken(), ToolUtils.getUid(), mId
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        Log.v(TAG, " 生成订单 pay  " + result.toString());
                        if (result.optString("errno").equals("0")) {
                            Log.v(TAG, "  生成订单成功  ");
                            if (result.optString("not_to_pay").equals("1")) {//免支付
                                ToolUtils.toast("生成订单成功");
                                WebviewDelegate.startWebViewActivty(context, "kb://order/", null);
                                finish();
                            } else if ("1".equals(payType)) {
                                //微信支付
                                goWXpay();
                            } else if ("2".equals(payType)) {
                                goAliPay();
                            } else if ("3".equals(payType)) {
                                showConfirmBalancePayDialog();
                            }
                        } else {
                            ToolUtils.toast(result.optString("errdesc"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToolUtils.toast("生成订单失败");
                    } catch (IOException e) {
                        e.printStackTrace();
                        ToolUtils.toast("生成订单失败");
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ToolUtils.toast("生成订单失败");
            }
        });
    }

    /**
     * Returns early when the dialog is already up, so repeated calls do not reset the text under
     * the user.
     */
    private void showConfirmBalancePayDialog(){
        if(balanceConfirmDialog.isShowing()) return;

        // Splitting on any non-digit: "49.90" gives ["49","90"]; "49" gives one part, so the whole
        // text is shown with "00"; "1,234.50" gives three parts and is also shown whole with "00".
        String [] priceArray = totalPrice.split("[^\\d]");
        if(priceArray.length == 2) {
            tv_confirm_totalprice.setText(priceArray[0]);
            tv_confirm_after_dot.setText(priceArray[1]);
        } else {
            tv_confirm_totalprice.setText(totalPrice);
            tv_confirm_after_dot.setText("00");
        }

        balanceConfirmDialog.show();
    }

    /**
     * Fetches the order string from alipayForApp and hands it to the Alipay SDK; an errno other
     * than "0", empty data, a parse error or a network failure ends without a message.
     */
    private void goAliPay() {
        HttpRequest.getRetrofit().alipayForApp(mId, ToolUtils.getUid(), ToolUtils.getToken(), "1")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null && response.body() != null) {
                            try {
                                JSONObject result = new JSONObject(response.body().string());
                                Log.v("zdxpay", " 阿里支付相关信息  " + result.toString());
                                if (result.optString("errno").equals("0") && !TextUtils.isEmpty(result.optString("data"))) {
                                    final String alipayOrderJson = result.optString("data");
                                    // PayTask.payV2 blocks until the payment UI returns, so it
                                    // runs on a new thread and only sends its result map to
                                    // mHandler instead of touching views.
                                    Runnable payRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(ConfirmOrderActivity.this);
                                            Map<String, String> result = alipay.payV2(alipayOrderJson, true);

                                            Message msg = new Message();
                                            msg.what = SDK_PAY_FLAG;
                                            msg.obj = result;
                                            mHandler.sendMessage(msg);
                                        }
                                    };
                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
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

                    }
                });

    }

    /**
     * Requests payment data from payApiCall; a launch needs errno "0", a data key, and a model
     * with both wechatOrder and wechatJS, after which WXPayDelegate takes over and this class does
     * not handle the outcome.
     */
    private void goWXpay() {
        HttpRequest.getRetrofit().payApiCall(mId, "1", "", ToolUtils.getToken(), ToolUtils.getUid(), "1"
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        Log.v(TAG, "  pay  " + result.toString());
                        if (result.optString("errno").equals("0") && result.has("data")) {
                            WeChatPayModel payModel = new WeChatPayModel(result.optJSONObject("data"));
                            if (payModel != null && payModel.wechatOrder != null && payModel.wechatJS != null) {
                                new WXPayDelegate().weChatPay(context, payModel);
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
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ToolUtils.toast("支付失败");
            }
        });

    }

    /**
     * First step of the pay chain. The parameter shadows the field, so the server gets the type
     * chosen at tap time while createOrderAndPay later reads the field. On success the current
     * remark text goes to updateRemark; on an errno error the server's errdesc is shown.
     */
    private void goPayType(final String payType) {
        if (isTypeBusy) return;
        isTypeBusy = true;
        Log.v("zdxppp", "   ppppp 1111  " + payType);
        if (!ToolUtils.isNetworkConnected()) {
            isTypeBusy = false;
            ToolUtils.toast("设置支付方式失败");
            return;
        }

        HttpRequest.getRetrofit().updatePayMethod(ToolUtils.getToken(), ToolUtils.getUid(), mId, payType
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        Log.v(TAG, "   ppppp  " + result.toString());
                        if (result.optString("errno").equals("0")) {
                            updateRemark(orderFooterView.et_remark.getText().toString());
                        } else {
                            ToolUtils.toast(result.optString("errdesc"));
                        }
                        Log.v(TAG, "  支付方式结果  " + result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reset after every response, with or without a body; onFailure does the same, so
                // the flag cannot stay set once the request ends.
                isTypeBusy = false;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                isTypeBusy = false;
            }
        });
    }

    /**
     * Remark text saved in onPause and written back by initData after a reload.
     */
    private String remark = "";

    @Override
    protected void onPause() {
        super.onPause();
        if (orderFooterView != null) {
            if (orderFooterView.et_remark != null) {
                // Captured on every pause, which includes leaving for the coupon or address
                // screens, so a reload on return can restore it.
                remark = orderFooterView.et_remark.getText().toString();
            }
        }
    }

    /**
     * Continues only with a chosen address and a network connection; offline it returns without a
     * message. An empty remark skips the remark request and goes straight to createOrderAndPay,
     * otherwise the remark is saved first.
     */
    private void updateRemark(final String remark) {
        if (!hasCheckAddress) {
            ToolUtils.toast("您还没有选择收货地址");
            return;
        }

        if (!ToolUtils.isNetworkConnected()) {
            return;
        }
        if(TextUtils.isEmpty(remark)){
            createOrderAndPay();
        } else {
            HttpRequest.getRetrofit().updateRemark(ToolUtils.getToken(), ToolUtils.getUid(), mId, remark
            ).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null && response.body() != null) {
                        try {
                            JSONObject result = new JSONObject(response.body().string());
                            Log.v("zdxorder", " 备注   " + result.toString());

                            // The order is created only when the server reports both errno "0" and
                            // data "1". Any other reply ends the chain silently; a network failure
                            // shows the network error.
                            if (result.optString("errno").equals("0") && result.optString("data").equals("1")) {
                                createOrderAndPay();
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

    /**
     * Sends the new address id for this order and reloads through initData only when errno is "0"
     * and data is "1"; any other reply, a parse error or a failure leaves the screen unchanged.
     */
    private void changeAddress(final String addressId) {
        if (!ToolUtils.isNetworkConnected()) {
            return;
        }
        HttpRequest.getRetrofit().updateShipAddress(ToolUtils.getToken(), ToolUtils.getUid(), mId, addressId
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        Log.v("zdxddd", "   修改收货地址   " + result.toString());

                        if (result.optString("errno").equals("0") && result.optString("data").equals("1")) {
                            initData();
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
            }
        });
    }

    /**
     * Reused across calls and cleared at the start of every response, so codes from a previous
     * load never linger.
     */
    private ArrayList<String> payList = new ArrayList<>();

    private void getPayList() {
        if (!ToolUtils.isNetworkConnected()) {
            return;
        }
        HttpRequest.getRetrofit().payList().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Cleared before parsing, so a failed parse leaves it empty; a null body
                    // throws inside the try and shows the network error, and only errno "0"
                    // reaches updatePayList.
                    payList.clear();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Log.v(TAG, "  paylist " + jsonObject.toString());
                    if (jsonObject.optString("errno").equals("0")) {
                        JSONArray data = jsonObject.optJSONArray("data");
                        if (data != null && data.length() > 0) {
                            // Entries are read with optString, so a number such as 1 becomes "1"
                            // and matches the codes updatePayList looks for.
                            int len = data.length();
                            for (int i = 0; i < len; i++) {
                                String item = data.optString(i);
                                payList.add(item);
                            }
                        }

                        if (orderFooterView != null) {
                            orderFooterView.updatePayList(payList);
                        }
                    }
                } catch (Exception e) {
                    ToolUtils.toastNetError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ToolUtils.toastNetError();
            }

        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the bus stops delivering to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        hideSoftInput();
    }

    /**
     * Delivered on the main thread; an event with no id or an empty id is ignored, otherwise the
     * string overload updates the server and reloads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeAddress(ChangeAddress event) {
        if (event != null && !TextUtils.isEmpty(event.id)) {
            changeAddress(event.id);
        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // iv_back serves only as a source of the window token; any view attached to this window
        // would give the same token.
        imm.hideSoftInputFromWindow(iv_back.getWindowToken(), 0); //强制隐藏键盘
    }
}
