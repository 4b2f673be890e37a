/*
 * Recharge screen: it loads the wallet balance and a list of recharge items, lets the user pick an
 * item or type an amount, asks the server which payment methods are allowed, and shows a bottom
 * confirm sheet for choosing one. recharge stores the chosen id and price in fields, and the
 * payList response then opens the sheet through showRechargeDialog, which also sets payType.
 * Confirming calls confirmRecharge, whose create-order response stores orderId and branches on
 * payType to goWXpay ("1") or goAliPay ("2"). Both of those read orderId from the field, so they
 * only make sense after that response. The Alipay result comes back from a worker thread through
 * mHandler, which toasts the outcome and closes the sheet, while item taps arrive as
 * RechargeItemModel events on the EventBus, registered in onCreate and unregistered in onDestroy.
 */
package com.zendevo.kuaiba.acitity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;
import zendevo.xiaotan.com.data.wechat.WeChatPayModel;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.alipay.sdk.app.PayTask;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.dialog.MyDialog;
import com.zendevo.kuaiba.model.PayResult;
import com.zendevo.kuaiba.model.RechargeItemModel;
import com.zendevo.kuaiba.model.adapter.RechargeItemAdapter;
import com.zendevo.kuaiba.wxapi.WXPayDelegate;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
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

public class ChongzhiActivity extends BaseActivity implements View.OnClickListener{

    private final static String TAG = "ChongzhiActivity";


    /**
     * Used only to store orderId before a WeChat payment is started.
     */
    private ZendevoPreferences zendevoPreferences;

    private TextView tv_detail;
    private TextView tv_recharge_now;  // 立即充值
    private TextView tv_recharge_value; //充值金额

    /**
     * Belongs to the confirm sheet and is looked up in initBottomDialog, not in the activity
     * layout.
     */
    private TextView tv_confirm_recharge_value; // 确认支付页面上的充值金额

    /**
     * Both method rows start hidden; showRechargeDialog shows only the ones named in the server's
     * pay list.
     */
    private LinearLayout ll_weixin_pay;

    private LinearLayout ll_zhifubao_pay;
    /**
     * 备选的充值活动信息
     */
    private RecyclerView recyclerView;

    /**
     * Built once by initBottomDialog from onCreate; onResume and mHandler call isShowing on it, so
     * it has to exist before either of them runs.
     */
    private Dialog bottomDialog;

    private TextView tv_yue;

    private CheckBox cb_weixin;
    private CheckBox cb_zhifubao;

    /**
     * 支付方式
     * 1 - 微信支付
     * 2 - 支付宝
     */
    private String payType;

    /**
     * Recharge activity id and price saved by recharge for confirmRecharge; id is null when the
     * user typed an amount instead of picking an item.
     */
    private String id;
    private int price;
    /**
     * Set from the create-order response and read by goWXpay and goAliPay.
     */
    private String orderId;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the Map returned by PayTask.payV2 in goAliPay.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    Log.v(TAG, "   payresult  ->  " +payResult.toString());
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToolUtils.toast("支付成功");
                    } else {
                        ToolUtils.toast("支付失败");
                    }

                    // The sheet is closed whether the payment succeeded or not.
                    if (bottomDialog.isShowing()) {
                        bottomDialog.dismiss();
                    }

                    break;
                }

                default:
                    break;
            }

        }
    };
    /**
     * The only msg.what value mHandler acts on; other values fall through to default and are
     * ignored.
     */
    public static final int SDK_PAY_FLAG = 1;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_chongzhi);
        zendevoPreferences = new ZendevoPreferences(AppDelegate.getAppContext());
        // Needed before any item can be selected, since selectRechargeItem is reached only through
        // the EventBus.
        EventBus.getDefault().register(this);
        tv_yue = (TextView)findViewById(R.id.tv_yue);

        tv_detail = (TextView)findViewById(R.id.tv_detail);
        tv_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChongzhiActivity.this, WalletConsumeHistoryActivity.class);
                startActivity(intent);
            }
        });
        ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_recharge_now = (TextView)findViewById(R.id.tv_recharge_now);
        tv_recharge_value = (TextView)findViewById(R.id.tv_recharge_value);
        tv_recharge_now.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recharge_items);
        GridLayoutManager manager;
        // Recharge items are laid out three per row.
        manager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(manager);

        // onResume calls initData too, so the balance and item list are requested again each time
        // the screen comes back to the front.
        initData();
        // Has to run here because onResume, which follows onCreate, reads bottomDialog.
        initBottomDialog();
    }

    private void initData() {
        // With no network nothing is requested and no message is shown.
        if(ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().getBalanceInfo(ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A null body, as Retrofit gives for an unsuccessful HTTP status, is dropped
                    // without a message.
                    if(response==null || response.body()==null) return;
                    try {
                        final String result = response.body().string();
                        Log.d(TAG, "Balance result " + result);
                        JSONObject object = new JSONObject(result);
                        String errno = object.optString("errno");
                        if(errno.equals("0")) {
                            String balance = object.optString("data");
                            // The balance comes in hundredths of a yuan and is shown with two
                            // decimals, e.g. "1234" becomes 12.34 and is shown as "12.34"; a value
                            // that is not a number throws and the catch below reports it as a
                            // network error.
                            tv_yue.setText(String.format("%.2f", Float.parseFloat(balance)/100));
                        }else{
                            ToolUtils.toastNetError();
                        }
                    }catch(Exception e) {
                        Log.e(TAG, "read rsp failed." , e);
                        ToolUtils.toastNetError();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "Get balance rsp failed.", t);
                    ToolUtils.toastNetError();
                }
            });

            // Sent right after the balance request without waiting for it, so the two responses
            // may arrive in either order.
            HttpRequest.getRetrofit().getActivityList().enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if(response ==null || response.body()==null) return;
                    try {
                        final String result = response.body().string();
                        Log.d(TAG, "GetActivityList result " + result);
                        JSONObject object = new JSONObject(result);
                        String errno = object.optString("errno");
                        if(errno.equals("0")) {
                            String data = object.optString("data");
                            // The TypeToken keeps the element type so Gson builds
                            // RechargeItemModel objects rather than generic maps.
                            final Type listType = new TypeToken<List<RechargeItemModel>>(){}.getType();
                            Gson gson = new Gson();
                            List<RechargeItemModel> items = gson.fromJson(data,listType);

                            // A new adapter replaces the old one on every load, so reloading from
                            // onResume does not add the items twice.
                            RechargeItemAdapter adapter = new RechargeItemAdapter(ChongzhiActivity.this);
                            recyclerView.setAdapter(adapter);
                            adapter.addAll(items);
                            adapter.notifyDataSetChanged();
                        }else{
                            ToolUtils.toastNetError();
                        }
                    }catch(Exception e) {
                        Log.e(TAG, "GetActivityList read rsp failed.", e);
                        ToolUtils.toastNetError();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "Get getActivityList rsp failed.", t);
                    ToolUtils.toastNetError();
                }
            });

        }
    }

    /**
     * 确认充值
     */
    private void confirmRecharge() {
        // Offline, the user gets a network-error toast and no order is created.
        if(ToolUtils.isNetworkConnected()) {
            Log.d(TAG, "Begin create recharge order  payType : " + payType + ", price : " + price + ", id : " + id);
            // payType, price and id are whatever the last recharge call and the sheet's checkboxes
            // left in the fields.
            HttpRequest.getRetrofit().createRechargeOrder("android"
                    , ToolUtils.getUid()
                    , ToolUtils.getToken()
                    , payType
                    , price
                    , id).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if(response ==null || response.body()==null) return;
                    try {
                        final String result = response.body().string();
                        Log.d(TAG, "Create recharge order result " + result);
                        JSONObject object = new JSONObject(result);
                        String errno = object.optString("errno");
                        if(errno.equals("0")) {
                            String data = object.optString("data");
                            // Kept in the field because goWXpay and goAliPay take the order id
                            // from there, not as a parameter.
                            orderId = data;

                            Log.d(TAG, "Create recharge order rsp " + data);

                            // A payType other than "1" or "2" starts no payment; a null payType
                            // makes the switch throw, which the catch turns into a network-error
                            // toast.
                            switch (payType){
                                case "1": // 微信支付
                                    goWXpay();
                                    break;
                                case "2": //支付宝支付
                                    goAliPay();
                                    break;
                            }
                        }else{
                            ToolUtils.toastNetError();
                        }
                    }catch(Exception e) {
                        Log.e(TAG, "Create recharge order read rsp failed.", e);
                        ToolUtils.toastNetError();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "Create recharge order rsp failed.", t);
                    ToolUtils.toastNetError();
                }
            });
        }else{
            ToolUtils.toastNetError();
        }

    }

    private void goAliPay() {
        Log.d(TAG, "Begin alipay  orderId: " + orderId);
        // The server answers with the full signed order string in data, which is handed unchanged
        // to the Alipay SDK.
        HttpRequest.getRetrofit().alipayForApp(orderId, ToolUtils.getUid(),
                ToolUtils.getToken(),"4").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // With no body nothing happens and no message is shown.
                if(response!=null && response.body()!=null)
                    try {
                        String content  = response.body().string();
                        JSONObject aliPayObject;
                        aliPayObject = new JSONObject(content);
                        Log.v("zdxorder"," 阿里支付相关信息  "+aliPayObject.toString());

                        if (aliPayObject.optString("errno").equals("0")) {

                            // An empty data field starts no payment and shows nothing.
                            if (!TextUtils.isEmpty(aliPayObject.optString("data"))) {
                                final String orderInfo = aliPayObject.optString("data");// 完整的签名 字符串 传给 alipaysdk
                                Runnable payRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(ChongzhiActivity.this);
                                        // payV2 blocks until the user leaves the payment page,
                                        // which is why it runs on its own thread; its result map
                                        // goes to mHandler tagged SDK_PAY_FLAG.
                                        Map<String, String> result = alipay.payV2(orderInfo, true);
                                        Message msg = new Message();
                                        msg.what = SDK_PAY_FLAG;
                                        msg.obj = result;
                                        mHandler.sendMessage(msg);
                                    }
                                };
                                // 在子线程中调起支付
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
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
                ToolUtils.toast("支付失败");
            }
        });
    }

    private void goWXpay() {
        Log.d(TAG, "wx pay orderId : " + orderId);
        // Asks the server for the WeChat payment parameters for the order in orderId.
        HttpRequest.getRetrofit().payApiCall(orderId,"1","",ToolUtils.getToken(),ToolUtils.getUid(),"4").
                enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response!=null && response.body()!=null){
                            try {
                                JSONObject wxPayObject = new JSONObject(response.body().string());
                                Log.v(TAG, "  pay  " + wxPayObject.toString());

                                // Needs errno "0" and a data key; otherwise the server's errdesc
                                // is toasted when it has one, and nothing is shown when it is
                                // empty.
                                boolean isSuccess = wxPayObject.optString("errno").equals("0") && wxPayObject.has("data");
                                if (isSuccess) {
                                    WeChatPayModel wxPayModel = new WeChatPayModel(wxPayObject.optJSONObject("data"));
                                    // 保存订单号后调起微信支付
                                    if (wxPayModel != null && wxPayModel.wechatOrder != null && wxPayModel.wechatJS != null) {
                                        // The order id is written to preferences before WeChat is
                                        // opened, so it is kept beyond this activity.
                                        zendevoPreferences.setWebOrder(orderId);
                                        WXPayDelegate delegate = new WXPayDelegate();
                                        delegate.weChatPay(ChongzhiActivity.this, wxPayModel);
                                    }
                                }else {
                                    if (!TextUtils.isEmpty(wxPayObject.optString("errdesc"))) {
                                        ToolUtils.toast(wxPayObject.optString("errdesc"));
                                    }

                                }

                            } catch (Exception e) {
                                // Any failure here, including a body that is not JSON, ends in the
                                // same toast.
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

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "resume");

        // Coming back to the screen, for example after leaving for a payment app, closes an open
        // sheet so an old choice is not left on screen.
        if(bottomDialog.isShowing()){
            bottomDialog.dismiss();
        }
        // 重掉接口
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so recharge and the views it later changes run on the UI
     * thread; the item's id and rp become the recharge id and price.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void selectRechargeItem(RechargeItemModel model) {
        Log.d(TAG, "SelectRechargeItem id :" + model.getId());
        recharge(model.getId(), model.getRp());
    }

    private void initBottomDialog() {
        // Inflated without a parent; the view becomes the content of MyDialog on the next line.
        View bottomListView = LayoutInflater.from(this).inflate(R.layout.layout_chongzhi_confirm, null);
        bottomDialog = new MyDialog(this, bottomListView, R.style.ConfirmDialogTheme);

        ImageView iv_back = (ImageView) bottomListView.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
            }
        });

        TextView tv = (TextView)bottomListView.findViewById(R.id.tv_confirm_zhifu);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRecharge();
            }
        });
        tv_confirm_recharge_value = (TextView)bottomListView.findViewById(R.id.tv_confirm_recharge_value);
        ll_weixin_pay = (LinearLayout)bottomListView.findViewById(R.id.ll_weixin_pay);
        ll_zhifubao_pay = (LinearLayout)bottomListView.findViewById(R.id.ll_zhifubao_pay);
        // Both rows stay hidden until showRechargeDialog shows the allowed ones.
        ll_weixin_pay.setVisibility(View.GONE);
        ll_zhifubao_pay.setVisibility(View.GONE);

        cb_zhifubao = (CheckBox)ll_zhifubao_pay.findViewById(R.id.cb_zhifubao);
        cb_weixin = (CheckBox)ll_weixin_pay.findViewById(R.id.cb_weixin);
        // Tapping a row selects that method and unchecks the other box; the checkbox listeners
        // below do the same when a box itself is tapped.
        ll_zhifubao_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = "2";
                cb_weixin.setChecked(false);
                cb_zhifubao.setChecked(true);
            }
        });

        ll_weixin_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = "1";
                cb_zhifubao.setChecked(false);
                cb_weixin.setChecked(true);
            }
        });

        // Only a box turning on acts; unchecking the other box fires its listener with false,
        // which does nothing, so the two listeners do not keep calling each other.
        cb_zhifubao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    payType = "2";
                    cb_weixin.setChecked(false);
                }
            }
        });

        cb_weixin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    payType = "1";
                    cb_zhifubao.setChecked(false);
                }
            }
        });

        // The sheet is stretched to the full screen width and anchored to the bottom edge.
        ViewGroup.LayoutParams params = bottomListView.getLayoutParams();
        //获取屏幕的宽度
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        params.width = metrics.widthPixels;
        bottomListView.setLayoutParams(params);

        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);//弹出dialog显示的位置
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);//自定义的动画
    }

    private void showRechargeDialog(List<String> payTypes, String id, int rp) {
        // A sheet that is already open is left as it is, so a second tap does not reset its
        // choice.
        if(bottomDialog.isShowing()) return;
        // An empty or missing pay list is reported as a network error and no sheet opens.
        if(payTypes==null || payTypes.size()==0) {
            ToolUtils.toastNetError();
            return;
        }
        //金额
        tv_confirm_recharge_value.setText(""+rp);
        // If both methods are allowed, the WeChat block runs last and wins, e.g. a list of "1" and
        // "2" leaves payType "1" with only the WeChat box checked; with only "2", payType is "2".
        if(payTypes.contains("2")) {
            ll_zhifubao_pay.setVisibility(View.VISIBLE);
            cb_zhifubao.setChecked(true);
            payType = "2";
            cb_weixin.setChecked(false);
        }else {
            ll_zhifubao_pay.setVisibility(View.GONE);
        }
        if(payTypes.contains("1")) {
            ll_weixin_pay.setVisibility(View.VISIBLE);
            cb_weixin.setChecked(true);
            payType = "1";
            cb_zhifubao.setChecked(false);
        } else {
            ll_weixin_pay.setVisibility(View.GONE);
        }

        // Shown only after payType and the boxes are set, so confirming at once uses the default
        // method.
        bottomDialog.show();

    }

    @Override
    public void onClick(View v) {
        // Only the recharge-now button is registered with this listener.
        if(v.getId() == R.id.tv_recharge_now) {
            // 立即充值
            String rp = tv_recharge_value.getText().toString();
            if(TextUtils.isEmpty(rp)) {
                ToolUtils.toast("请输入充值金额");
            }else {
                // The typed amount is used as the price as is, with no recharge activity id. An
                // amount that is not a whole number of yuan is refused.
                try {
                    recharge(null, Integer.parseInt(rp.trim()));
                } catch (NumberFormatException e) {
                    ToolUtils.toast("请输入整数金额");
                }
            }
        }
    }


    /**
     * Stores id and price in the fields before the request, because the payList callback and the
     * later confirmRecharge read them from there; the next selection overwrites them.
     */
    private void recharge(final String id, final int price) {
        this.id = id;
        this.price = price;

        Log.d(TAG, "Begin recharge..");
        if(ToolUtils.isNetworkConnected()){
            Log.d(TAG, "Network is connected..");

            HttpRequest.getRetrofit().payList().enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // There is no null check on the body here: a missing body throws inside the
                    // try and is only logged, with no toast.
                    try {
                        List<String> paylist = new ArrayList<>();
                        JSONObject object = new JSONObject(response.body().string());
                        Log.v(TAG, "  paylist " + object.toString());
                        final String errno = object.optString("errno");
                        if(errno.equals("0")){
                            JSONArray array = object.optJSONArray("data");
                            // Each entry is read as a string, so a numeric 1 in the array still
                            // matches "1" in showRechargeDialog.
                            if(array !=null && array.length()>0) {
                                int len = array.length();
                                for(int i=0; i<len; i++) {
                                    paylist.add(array.optString(i));
                                }
                            }

                            // A non-zero errno opens no sheet and shows no message.
                            showRechargeDialog(paylist, id, price);
                        }
                    }catch (Exception e){
                        Log.e(TAG, "Get pay list failed.", e);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A failed request gives a network-error toast and no sheet.
                    ToolUtils.toastNetError();
                }
            });
        }else {
            Log.d(TAG, "Network is not connected..");
            ToolUtils.toastNetError();
        }
    }
}
