/*
 * Shows one order's details, found by the "id" intent extra, and lets the user change how it is
 * paid. onCreate binds the views and builds a list whose header shows the status, time and address
 * and whose rows are the order's goods, then requests the account balance and the order info. The
 * order response fills the shared goods list, the header and the price summary. Tapping the
 * pay-type row fetches the allowed methods, opens a bottom dialog listing them, and a choice posts
 * the new method and then reloads the order.
 */
package com.zendevo.kuaiba.acitity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.dialog.MyDialog;
import com.zendevo.kuaiba.model.OrderDetailModel;
import com.zendevo.kuaiba.model.adapter.OrderdetailAdater;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;
import com.zendevo.kuaiba.widget.lrecycler.view.ArrowRefreshHeader;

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

public class OrderDetailActivity extends BaseActivity {
    private LRecyclerView lRecyclerView = null;//上拉加载下次拉刷新框
    private static final String TAG = "OrderDetailActivity";
    private FooterView footerView;
    //订单商品的数据适配器
    private OrderdetailAdater orderDetailAdapter = null;
    /**
     * Goods rows of the current order; the same list instance is handed to the adapter in
     * initAdapter and is cleared and refilled in place by each initData response.
     */
    private List<OrderDetailModel.Goods> orderList = new ArrayList<>();
    // 进行下拉刷新
    private ArrowRefreshHeader arrowRefreshHeader;

    /**
     * Account balance in yuan, set by getBalanceInfo from the server's value divided by 100; it
     * stays 0 until that response arrives, so the balance option counts as insufficient until
     * then.
     */
    private float balance = 0;

    //进行item的点击事件和拖动事件 没有拖动
    private LRecyclerViewAdapter mLRecyclerViewAdapter = null;
    private ImageView iv_back;
    private TextView tv_title;
    private Context context;

    TextView tv_zhifubao, tv_price, tv_yunfei, tv_coupon, tv_remark, tv_real_price,
            tv_balance_tip;


    /**
     * Null until the first successful order response; the pay dialog reads its price and the
     * header's express link reads its id.
     */
    private OrderDetailModel orderDetailModel;

    /**
     * Order id from the launching intent; stays null when the "id" extra is absent and is then
     * passed as is to both order requests.
     */
    private String id;
    private OrderDetaiHeader orderHeaderView;
    private LinearLayout ll_weixin_pay;
    private LinearLayout ll_zhifubao_pay;
    private LinearLayout ll_yue_pay;
    private Dialog switchPayTypeDialog;
    private RelativeLayout rl_zhifutype;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orderdetail);
        context = this;
        if (getIntent() != null) {
            if (getIntent().hasExtra("id")) {
                id = getIntent().getStringExtra("id");
            }
        }

        // initView must run before initAdapter, which uses lRecyclerView. initAdapter must run
        // before the network calls, whose callbacks fill orderDetailAdapter and orderHeaderView.
        // Retrofit delivers these callbacks on the main thread after onCreate returns, so
        // initBottomDialog still runs before any of them.
        initView();
        initAdapter();
        getBalanceInfo();
        initData();
        initBottomDialog();
    }

    /**
     * Binds the title, back button, price summary views and the pay-type row; tapping that row
     * starts switchPaytype rather than opening the dialog directly, so the list of methods is
     * fetched fresh on every tap.
     */
    private void initView() {


        lRecyclerView = (LRecyclerView) findViewById(R.id.lRecyclerView);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("订单详情");

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDetailActivity.this.finish();
            }
        });

        tv_zhifubao = (TextView) findViewById(R.id.tv_zhifubao);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_yunfei = (TextView) findViewById(R.id.tv_yunfei);
        tv_coupon = (TextView) findViewById(R.id.tv_coupon);
        tv_remark = (TextView) findViewById(R.id.tv_remark);
        tv_real_price = (TextView) findViewById(R.id.tv_real_price);
        tv_zhifubao = (TextView) findViewById(R.id.tv_zhifubao);

        rl_zhifutype = (RelativeLayout) findViewById(R.id.rl_zhifutype);
        rl_zhifutype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "switch pay type");
                switchPaytype();
            }
        });
    }

    /**
     * 初始化支付方式切换的对话框
     */
    private void initBottomDialog() {
        // The dialog body is inflated with no parent, so its rows must be looked up through this
        // view, not through the activity.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_paytype_switch, null);
        switchPayTypeDialog = new MyDialog(this, view, R.style.ConfirmDialogTheme);

        TextView tv_dimss = (TextView) view.findViewById(R.id.tv_cancel_zhifu);
        tv_dimss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPayTypeDialog.dismiss();
            }
        });

        ll_weixin_pay = (LinearLayout) view.findViewById(R.id.ll_weixin_pay);
        ll_zhifubao_pay = (LinearLayout) view.findViewById(R.id.ll_zhifubao_pay);
        ll_yue_pay = (LinearLayout) view.findViewById(R.id.ll_yue_pay);
        tv_balance_tip = (TextView) view.findViewById(R.id.tv_balance_tip);

        // The WeChat, Alipay and balance rows start hidden and are shown only when the server pay
        // list contains "1", "2" or "3".
        ll_weixin_pay.setVisibility(View.GONE);
        ll_zhifubao_pay.setVisibility(View.GONE);
        ll_yue_pay.setVisibility(View.GONE);

        // Each row posts its method code: "2" for Alipay, "1" for WeChat, "3" for balance, the
        // same codes that showSwitchDialog checks in the server list.
        ll_zhifubao_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPayType("2");
            }
        });

        ll_weixin_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPayType("1");
            }
        });

        ll_yue_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the yuan balance with the order's real price; for example a balance of
                // 12.5 against a price of "15.00" shows the low-balance toast and posts nothing.
                if (balance < Float.valueOf(orderDetailModel.price)) {
                    ToolUtils.toast("余额不足!");
                    return;
                }
                modifyPayType("3");
            }
        });

        // Widens the content view to the full display width in pixels and pins the window to the
        // bottom, so the dialog opens as a full-width bottom sheet.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);
        switchPayTypeDialog.getWindow().setGravity(Gravity.BOTTOM);//可以设置显示的位置
        switchPayTypeDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);//添加动画
    }

    /**
     * Posts the chosen pay method for this order. On errno "0" it closes the dialog and calls
     * initData, so the pay method label and prices are redrawn from the server; any other errno
     * shows the server's errdesc text and leaves the dialog open. With no network it only toasts
     * and sends nothing.
     */
    private void modifyPayType(String payType) {
        Log.v(TAG, "ppppp 1111  " + payType);
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().updatePayMethod(ToolUtils.getToken(), ToolUtils.getUid(), id, payType).enqueue(new
                    Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null && response.body() != null) {
                        try {
                            JSONObject json = new JSONObject(response.body().string());
                            Log.v(TAG, "   ppppp  " + json.toString());
                            if (json.optString("errno").equals("0")) {
                                if (switchPayTypeDialog.isShowing()) {
                                    switchPayTypeDialog.dismiss();
                                }
                                initData();
                            } else {
                                ToolUtils.toast(json.optString("errdesc"));
                            }
                            Log.v(TAG, "  支付方式结果  " + json.toString());
                        } catch (JSONException jE) {
                            Log.e(TAG, "Modify pay type failed.", jE);
                        } catch (IOException e) {
                            Log.e(TAG, "Modify pay type failed.", e);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "Modify pay type failed.", t);
                }
            });
        } else {
            ToolUtils.toast("修改失败");
        }


    }

    /**
     * Called from the pay-list callback with the method codes the server allows; returns at once
     * while the dialog is already showing, so a second tap whose request finishes later does not
     * re-open or re-label it.
     */
    private void showSwitchDialog(List<String> payTypelist) {
        if (switchPayTypeDialog.isShowing()) {
            return;
        }

        // An empty list means the server offered no methods; this is reported as a network error
        // and no dialog is shown.
        if (payTypelist == null || payTypelist.size() == 0) {
            ToolUtils.toastNetError();
            return;
        }


        if (payTypelist.contains("2")) { //2支付宝
            ll_zhifubao_pay.setVisibility(View.VISIBLE);
        }

        if (payTypelist.contains("1")) { //1微信
            ll_weixin_pay.setVisibility(View.VISIBLE);
        }

        if (payTypelist.contains("3")) { //3余额
            ll_yue_pay.setVisibility(View.VISIBLE);
        }
        // Only the label changes here; the balance row stays tappable and its click handler
        // repeats this check before posting.
        if (balance < Float.valueOf(orderDetailModel.price)) {
            tv_balance_tip.setText("余额支付（余额不足）");
        } else {
            tv_balance_tip.setText("余额支付");
        }
        switchPayTypeDialog.show();
    }

    /**
     * Fetches the allowed pay methods and passes them to showSwitchDialog, which is reached only
     * when errno is "0". Any failure while reading or parsing the body, including a null body, is
     * caught by the broad catch and only logged, so the user sees nothing in that case.
     */
    private void switchPaytype() {
        if (ToolUtils.isNetworkConnected()) {
            Log.d(TAG, "Network is connected..");
            HttpRequest.getRetrofit().payList().enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        List<String> payTypelist = new ArrayList<String>();

                        JSONObject json = new JSONObject(response.body().string());
                        Log.v(TAG, "  paylist " + json.toString());
                        if (json.optString("errno").equals("0")) {
                            JSONArray dataarray = json.optJSONArray("data");
                            // Each array entry is read as a string, so a numeric 2 from the server
                            // still matches the "2" checked in showSwitchDialog.
                            if (dataarray != null && dataarray.length() > 0) {
                                int iLen = dataarray.length();
                                for (int i = 0; i < iLen; i++) {
                                    payTypelist.add(dataarray.optString(i));
                                }
                            }
                            showSwitchDialog(payTypelist);

                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Get pay list failed.", e);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    ToolUtils.toastNetError();
                }
            });
        } else {
            Log.d(TAG, "Network is not connected..");
            ToolUtils.toastNetError();
        }
    }


    //初始化addapter
    private void initAdapter() {


        //配置Recycleview
        lRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        orderDetailAdapter = new OrderdetailAdater(this);
        orderDetailAdapter.setDataList(orderList);
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(orderDetailAdapter);//设置适配器
        lRecyclerView.setAdapter(mLRecyclerViewAdapter);

        //开始配置刷新
        arrowRefreshHeader = new ArrowRefreshHeader(this, new ArrowRefreshHeader.onLoadingVisible() {
            @Override
            public void onVisibility(int visibility) {

            }
        });

        lRecyclerView.setPullRefreshEnabled(false);//禁用下拉刷新
        lRecyclerView.setRefreshHeader(arrowRefreshHeader);  //设置进行刷新时候的动画

        //添加header
        orderHeaderView = new OrderDetaiHeader(this);

        mLRecyclerViewAdapter.addHeaderView(orderHeaderView);

        lRecyclerView.setLoadMoreEnabled(false);//禁用上拉加载


        mLRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() { //item点击事件
            @Override
            public void onItemClick(View view, int position) {
                // The clicked position is used directly as an index into the adapter's goods list,
                // and the goods id is sent as the "goods" extra to the goods page.
                OrderDetailModel.Goods goodsModel = orderDetailAdapter.getDataList().get(position);
                Intent intent = new Intent(context, NormalGoodsDetailActivity.class);
                intent.putExtra("goods", goodsModel.good_id);
                startActivity(intent);
            }
        });


        lRecyclerView.setAdapter(mLRecyclerViewAdapter);
    }


    //后台获取数据  get
    private void getBalanceInfo() {

        HttpRequest.getRetrofit().getBalanceInfo(ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new
                Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null && response.body() != null) {
                            try {
                                String content = response.body().string();

                                Log.d(TAG, "Balance result " + content);

                                JSONObject json = new JSONObject(content);

                                if (json.optString("errno").equals("0")) {
                                    String result = json.optString("data");
                                    balance = Float.parseFloat(result) / 100;
                                } else {
                                    ToolUtils.toastNetError();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "read rsp failed.", e);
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

    //后台获取数据  get
    private void initData() {
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().getOrderInfo(ToolUtils.getUid(), ToolUtils.getToken(), id).enqueue(new
                    Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response != null && response.body() != null) {
                                try {
                                    String content = response.body().string();
                                    JSONObject json = new JSONObject(content);
                                    Log.v(TAG, "  订单详情页 数据   " + content);
                                    if (json.optString("errno").equals("0")) {
                                        if (json.has("data")) {
                                            orderDetailModel = new OrderDetailModel(json.optJSONObject("data"));
                                            // The list is cleared before refilling so a reload
                                            // after a pay-method change does not duplicate rows;
                                            // when goods is null the list stays empty.
                                            orderList.clear();
                                            if (orderDetailModel == null || orderDetailModel.goods == null) {

                                            } else {
                                                orderList.addAll(orderDetailModel.goods);

                                                lRecyclerView.refreshComplete(orderList.size());//刷新完成
                                            }

                                            //item数据
                                            orderDetailAdapter.setDataList(orderList);
                                            lRecyclerView.refreshComplete(orderList.size());//刷新完成
                                            mLRecyclerViewAdapter.notifyDataSetChanged();
                                            String state = "";
                                            // Maps the pay code to a label: "1" WeChat, "2"
                                            // Alipay, "3" balance, "0" unpaid; any other code
                                            // leaves the label empty.
                                            if (orderDetailModel.pay_type.equals("1")) {
                                                state = "微信";
                                            } else if (orderDetailModel.pay_type.equals("2")) {
                                                state = "支付宝";
                                            } else if (orderDetailModel.pay_type.equals("3")) {
                                                state = "余额";
                                            } else if (orderDetailModel.pay_type.equals("0")) {
                                                state = "未支付";
                                            }
                                            tv_zhifubao.setText(state);
                                            tv_price.setText("¥ " + orderDetailModel.all_price);
                                            tv_real_price.setText(orderDetailModel.price + "元");
                                            // Shipping shows a free-shipping label when
                                            // is_free_shipping is "1", otherwise the delivery
                                            // price; the coupon line shows "无" when there is no
                                            // coupon id, otherwise the coupon discount.
                                            tv_yunfei.setText(orderDetailModel.is_free_shipping.equals("1") ? "免运费" : "¥ " +
                                                    orderDetailModel.deliver_price);
                                            tv_coupon.setText(TextUtils.isEmpty(orderDetailModel.coupon_id) ? "无" : "优惠¥ " +
                                                    orderDetailModel.coupon_price);
                                            tv_remark.setText(TextUtils.isEmpty(orderDetailModel.remark) ? "无" : orderDetailModel.remark);

                                            // Process statuses "1" and "2" hide the header's
                                            // express link; every other status shows it.
                                            if (orderDetailModel.process_status.equals("1") || orderDetailModel.process_status.equals("2")) {
                                                orderHeaderView.setExpressVisibility(View.GONE);
                                            } else {
                                                orderHeaderView.setExpressVisibility(View.VISIBLE);
                                            }
                                            orderHeaderView.tv_state.setText(ToolUtils.getOrderState(orderDetailModel
                                                    .process_status));

                                            // Statuses "13", "16" and "7" get the trade_com icon;
                                            // all others get trade_com_not.
                                            if (orderDetailModel.process_status.equals("13") || orderDetailModel
                                                    .process_status.equals("16") || orderDetailModel.process_status
                                                    .equals("7")) {
                                                orderHeaderView.iv_state.setImageResource(R.drawable.trade_com);
                                            } else {
                                                orderHeaderView.iv_state.setImageResource(R.drawable.trade_com_not);
                                            }
                                            orderHeaderView.tv_time.setText("下单时间：" + ToolUtils.convertTime
                                                    (orderDetailModel.create_time));
                                            orderHeaderView.tv_code.setText("订单号：" + orderDetailModel.id);

                                            // Name line is consignee, two spaces, phone; with no
                                            // ship address it is left blank.
                                            orderHeaderView.tv_name.setText(orderDetailModel.ship_address != null ?
                                                    orderDetailModel.ship_address.consignee +
                                                            "  " + orderDetailModel.ship_address.telphone : "");
                                            // The address is the province, city and district
                                            // strings joined with no separator, shown only when
                                            // all three are present; otherwise it is blank.
                                            orderHeaderView.tv_address.setText(orderDetailModel.ship_address != null &&
                                                    orderDetailModel.ship_address.province_str != null && orderDetailModel
                                                    .ship_address.city_str != null &&
                                                    orderDetailModel.ship_address.district_str != null ? orderDetailModel
                                                    .ship_address.province_str + orderDetailModel.ship_address.city_str +
                                                    orderDetailModel.ship_address.district_str : "");
                                        }
                                    }


                                } catch (JSONException e) {
                                    ToolUtils.toastNetError();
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
        } else {
            ToolUtils.toastNetError();
        }

    }


    /**
     * Inner view that inflates order_detail_foot_layout into itself and exposes its price summary
     * text views; each of the three constructors ends in the same init.
     */
    public class FooterView extends LinearLayout {
        public TextView tv_zhifubao, tv_price, tv_yunfei, tv_coupon, tv_real_price, tv_remark;

        public FooterView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        public FooterView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public FooterView(Context context) {
            super(context);
            init(context);

        }

        private void init(Context context) {
            inflate(context, R.layout.order_detail_foot_layout, this);
            tv_zhifubao = (TextView) findViewById(R.id.tv_zhifubao);
            tv_price = (TextView) findViewById(R.id.tv_price);
            tv_yunfei = (TextView) findViewById(R.id.tv_yunfei);
            tv_coupon = (TextView) findViewById(R.id.tv_coupon);
            tv_remark = (TextView) findViewById(R.id.tv_remark);
            tv_real_price = (TextView) findViewById(R.id.tv_real_price);
            tv_zhifubao = (TextView) findViewById(R.id.tv_zhifubao);

        }
    }

    /**
     * Header row shown above the goods list: it inflates order_detail_header_layout into itself
     * and exposes the state, time, number, name and address views that initData fills.
     */
    public class OrderDetaiHeader extends LinearLayout {
        public TextView tv_state, tv_express_info, tv_time, tv_code, tv_address_info, tv_name, tv_address;
        public ImageView iv_state;

        public OrderDetaiHeader(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        public OrderDetaiHeader(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public OrderDetaiHeader(Context context) {
            super(context);
            init(context);

        }

        private void init(final Context context) {
            inflate(context, R.layout.order_detail_header_layout, this);
            tv_state = (TextView) findViewById(R.id.tv_state);
            tv_express_info = (TextView) findViewById(R.id.tv_express_info);
            tv_time = (TextView) findViewById(R.id.tv_time);
            tv_code = (TextView) findViewById(R.id.tv_code);
            tv_address_info = (TextView) findViewById(R.id.tv_address_info);

            tv_name = (TextView) findViewById(R.id.tv_name);
            tv_address = (TextView) findViewById(R.id.tv_address);
            iv_state = (ImageView) findViewById(R.id.iv_state);

            // Opens the express page for this order, passing its id; taps before the first order
            // response arrives do nothing, since the model is still null.
            tv_express_info.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (orderDetailModel != null) {
                        Intent intent = new Intent(context, ExpressActivity.class);
                        intent.putExtra("id", orderDetailModel.id);
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Called by initData after every load, so the express link follows the latest process
         * status.
         */
        public void setExpressVisibility(int visibility) {
            if (tv_express_info != null) {
                tv_express_info.setVisibility(visibility);
            }
        }
    }
}
