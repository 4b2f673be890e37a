/*
 * Shows a product detail page with a bottom action bar for cart, favorite, customer service,
 * buy-now and add-to-cart. When the loaded goods have an activity, the bar shows a flash-sale pair
 * of buttons instead. initData fetches the goods by goodID and stores the parsed GoodsDetailModel
 * that almost every handler reads. It then refreshes the fragments, the favorite icon, the bottom
 * bar and the price window. Purchase taps pass a login check, then either open
 * ChooseGoodsAttrWindow, whose callback updates the cart badge or calls buyNow, or call the server
 * directly. Popups dim the window through the shared params field and restore it on dismiss, while
 * boolean flags block duplicate popups and duplicate requests.
 */
package com.zendevo.kuaiba.acitity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.fragment.gooddetails.BaseInfoFragment;
import com.zendevo.kuaiba.fragment.gooddetails.NormalGoodsInfoFragment;
import com.zendevo.kuaiba.model.CheckLogin;
import com.zendevo.kuaiba.model.GoodsDetailModel;
import com.zendevo.kuaiba.model.UpdateCartEvent;
import com.zendevo.kuaiba.model.WebviewDelegate;
import com.zendevo.kuaiba.widget.ChooseGoodsAttrWindow;
import com.zendevo.kuaiba.widget.GoodsParamsWindow;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fills the hooks of BaseGoodsDetailActivity (initID, initInfoFragment, initBottomView, initData,
 * getID) for ordinary goods. goodsDetailModel stays null until the first successful initData
 * response.
 */
public class NormalGoodsDetailActivity extends BaseGoodsDetailActivity {

    /**
     * Log tag used by buyNow and addToShopCar.
     */
    private static final String TAG="NormalGoodsDetailActivi";

    /**
     * Read once in initBottomView from ZendevoPreferences. It stays null if the bottom bar was
     * never built. The customer-service handler sends an empty nickname and avatar in that case.
     */
    private UserInfo LocalUserInfo;
    /**
     * The four bottom-bar buttons plus the two flash-sale buttons. initBottomLayout shows either
     * the normal pair or the flash-sale pair, never both.
     */
    private RelativeLayout rl_shop_car, rl_collect, rl_kefu,rl_qianggou_now,rl_qianggou_add;
    private GoodsDetailModel goodsDetailModel;
    private TextView tv_buy_now, tv_add_shopcar, tv_shop_count;
    private ImageView iv_collect;
    private TextView tv_qianggou_real_price, tv_qianggou_add, tv_qianggou_now, tv_qianggou_now_price;

    /**
     * Set by the buy-now and add-to-cart buttons before the attribute window opens. The window
     * callbacks read it to decide between showing the badge and placing a pre-order.
     */
    private boolean isBuyNow = false;
    /**
     * False until the first onResume, so only later resumes trigger a reload.
     */
    private Boolean hasResumed=false;

    /**
     * Replaced by initPrice after every successful load and again by each showPopFormBottom. Only
     * the instance built in showPopFormBottom is ever shown.
     */
    private ChooseGoodsAttrWindow attrWindow;

    /**
     * Reads the goods id from the "goods" intent extra. If the extra is missing, goodID keeps
     * whatever value the base class gave it.
     */
    @Override
    public void initID() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("goods")) {
                goodID = getIntent().getStringExtra("goods");
            }
        }
    }


    /**
     * The first resume only sets hasResumed. Every later resume, for example after coming back
     * from another screen, calls initData so favorite state, prices and stock are fetched again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(hasResumed){
            initData();
        }
        hasResumed=true;
    }

    /**
     * Supplies the fragment that the price callbacks later cast to NormalGoodsInfoFragment.
     */
    @Override
    public void initInfoFragment() {
        goodsInfoFragment = new NormalGoodsInfoFragment();
    }

    /**
     * Builds the bottom bar only when the base layout provides ll_bottom. If it does not, none of
     * the views, listeners, params or LocalUserInfo are set, and later handlers that touch them
     * would fail.
     */
    @Override
    public void initBottomView() {
        if (ll_bottom != null) {
            // The first capture of the window attributes. showPopFormBottom depends on params
            // having been set here, because it writes alpha without fetching them again.
            params = getWindow().getAttributes();
            LinearLayout bottomView = (LinearLayout) getLayoutInflater().inflate(R.layout.normal_goods_detail_bottom_layout, null);
            rl_shop_car = (RelativeLayout) bottomView.findViewById(R.id.rl_shop_car);
            rl_collect = (RelativeLayout) bottomView.findViewById(R.id.rl_collect);
            rl_kefu = (RelativeLayout) bottomView.findViewById(R.id.rl_kefu);
            tv_buy_now = (TextView) bottomView.findViewById(R.id.tv_buy_now);
            tv_add_shopcar = (TextView) bottomView.findViewById(R.id.tv_add_shopcar);
            tv_shop_count = (TextView) bottomView.findViewById(R.id.tv_shop_count);
            iv_collect = (ImageView) bottomView.findViewById(R.id.iv_collect);

            rl_qianggou_now= (RelativeLayout) bottomView.findViewById(R.id.rl_qianggou_now);
            rl_qianggou_add= (RelativeLayout) bottomView.findViewById(R.id.rl_qianggou_add);

            tv_qianggou_real_price = (TextView) bottomView.findViewById(R.id.tv_qianggou_real_price);
            tv_qianggou_add = (TextView) bottomView.findViewById(R.id.tv_qianggou_add);
            tv_qianggou_now = (TextView) bottomView.findViewById(R.id.tv_qianggou_now);
            tv_qianggou_now_price = (TextView) bottomView.findViewById(R.id.tv_qianggou_now_price);


            // Listeners are attached right after every view is looked up, because initListener
            // dereferences each of them.
            initListener();
            // Clears any earlier bar so a repeated call does not stack two bars. The new bar is
            // added at full width and 50dp tall.
            ll_bottom.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToolUtils.dp2px(50));
            ll_bottom.addView(bottomView, params);
            LocalUserInfo = ToolUtils.getUserInfo(new ZendevoPreferences(AppDelegate.getAppContext()));
        }
    }

    /**
     * Each purchase, cart and favorite action requires login. Without it, LoginRegisterActivity is
     * opened with the "intercept" extra and the action is dropped rather than queued. Customer
     * service has no login check.
     */
    private void initListener() {
        rl_shop_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    WebviewDelegate.startWebViewActivty(context, "kb://cart", null);
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    intent.putExtra("intercept", true);
                    startActivity(intent);
                }
            }
        });

        rl_kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the service is unavailable the tap does nothing. Otherwise the user's uid,
                // nickname and avatar are sent as a JSON array of key/value entries before the
                // chat opens.
                if(Unicorn.isServiceAvailable()) {
                    YSFUserInfo userInfo = new YSFUserInfo();
                    userInfo.userId = ToolUtils.getUid();
                    JSONArray arr = new JSONArray();
                    try {
                        JSONObject item = new JSONObject();
                        item.put("key", "real_name");
                        // A missing user or a null nickname becomes an empty string, so the entry
                        // always has a value.
                        item.put("value", (LocalUserInfo == null||LocalUserInfo.nickname==null) ? "" : LocalUserInfo.nickname);
                        arr.put(item);
                        JSONObject item2 = new JSONObject();
                        item2.put("key", "mobile_phone");
                        item2.put("hidden", true);
                        arr.put(item2);
                        JSONObject item3 = new JSONObject();
                        item3.put("key", "avatar");
                        item3.put("value", LocalUserInfo == null ? "" : LocalUserInfo.avatar);
                        arr.put(item3);
                        JSONObject item4 = new JSONObject();
                        item4.put("key", "mobile_phone");
                        item4.put("hidden", true);
                        arr.put(item4);
                    } catch (JSONException e) {
                    }
                    // If building the JSON throws, the entries added before the failure are still
                    // sent.
                    userInfo.data = arr.toString();
                    Unicorn.setUserInfo(userInfo);
                    String titile = "商品详情";
                    String link = "";
                    // Defaults apply until goods load: the fixed title and an empty link. Once
                    // goodsDetailModel exists, a non-empty name becomes the title and a non-empty
                    // id builds a product link for the consult source.
                    if(goodsDetailModel!=null) {
                        if (!TextUtils.isEmpty(goodsDetailModel.name))
                            titile = goodsDetailModel.name;
                        if (!TextUtils.isEmpty(goodsDetailModel.id))
                            link ="https://shop.example/wx.php/About/app_good_detail?gid="+goodsDetailModel.id;
                    }
                    ConsultSource source = new ConsultSource("", titile, link);
                    Unicorn.openServiceActivity(context, titile, source);
                }

            }
        });

        rl_collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    // Chooses the action from the current state: "1" means already collected, so
                    // the tap removes it. Any other non-empty value adds it. A null model or an
                    // empty flag makes the tap do nothing.
                    if (goodsDetailModel != null && !TextUtils.isEmpty(goodsDetailModel.is_collection))
                        if (goodsDetailModel.is_collection.equals("1")) {
                            deleteCollection();
                        } else {
                            addCollection();
                        }
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    intent.putExtra("intercept", true);
                    startActivity(intent);
                }
            }
        });

        tv_buy_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    // Sets the mode flag first so the window callback knows to place an order
                    // instead of updating the badge.
                    isBuyNow = true;
                    showPopFormBottom(true);
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    intent.putExtra("intercept", true);
                    startActivity(intent);
                }
            }
        });

        rl_qianggou_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    // Flash-sale buy-now skips the attribute window and orders exactly one unit.
                    buyNow(1);
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    intent.putExtra("intercept", true);
                    startActivity(intent);
                }
            }
        });

        tv_add_shopcar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    // False makes the window callback show the chosen count on the cart badge and
                    // not order.
                    isBuyNow = false;
                    showPopFormBottom(false);
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    intent.putExtra("intercept", true);
                    startActivity(intent);
                }
            }
        });

        rl_qianggou_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    // Flash-sale add-to-cart also skips the window and always adds one unit.
                    addToShopCar();
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    intent.putExtra("intercept", true);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * A model with has_activity "1" and a non-null activity shows the flash-sale buttons with the
     * crossed and current prices. Anything else, including no model yet, shows the normal buy-now
     * and add-to-cart buttons.
     */
    private void initBottomLayout() {
        if (goodsDetailModel != null && goodsDetailModel.has_activity.equals("1") && goodsDetailModel.activity != null) {
            rl_qianggou_add.setVisibility(View.VISIBLE);
            rl_qianggou_now.setVisibility(View.VISIBLE);
            tv_buy_now.setVisibility(View.GONE);
            tv_add_shopcar.setVisibility(View.GONE);

            // Prices are prefixed with a yuan sign. A crossed_price of 99 displays as ¥99.
            if (tv_qianggou_real_price != null && goodsDetailModel != null && goodsDetailModel.price_system != null)
                tv_qianggou_real_price.setText("¥" + goodsDetailModel.price_system.crossed_price);
            if (tv_qianggou_now_price != null && goodsDetailModel != null && goodsDetailModel.price_system != null)
                tv_qianggou_now_price.setText("¥" + goodsDetailModel.price_system.price);


        } else {
            rl_qianggou_add.setVisibility(View.GONE);
            rl_qianggou_now.setVisibility(View.GONE);
            tv_buy_now.setVisibility(View.VISIBLE);
            tv_add_shopcar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exposes the latest loaded model. It returns null before the first successful initData.
     */
    public GoodsDetailModel getGoodsDetailModel() {
        return goodsDetailModel;
    }


    /**
     * Guards showPopFormBottom so a second tap while the window is open opens no second window.
     * PopupWindowBack clears it on dismiss.
     */
    private boolean isShowAttr = false;

    /**
     * 选择商品规格的弹出层
     */
    public void showPopFormBottom(boolean buyNowMode) {
        // While a window is already open the tap is ignored, and buyNowMode from this call is
        // discarded.
        if (isShowAttr)
            return;
        isShowAttr = true;
        // A fresh window is built from the current goodsDetailModel each time, so attributes
        // reflect the latest load.
        attrWindow = new ChooseGoodsAttrWindow(
                this, goodsDetailModel, new ChooseGoodsAttrWindow.onAddCartSuccess() {
            @Override
            public void onAddCartSuccess(int count) {
                if (count > 0) {
                    // isBuyNow was set by the tapped button before the window opened. In buy-now
                    // mode the badge is hidden and the chosen count goes straight to buyNow. In
                    // add-to-cart mode the count is shown on the badge. A count of 0 or less hides
                    // it.
                    if (!isBuyNow) {
                        tv_shop_count.setVisibility(View.VISIBLE);
                        tv_shop_count.setText("" + count);
                    } else {
                        tv_shop_count.setVisibility(View.GONE);
                    }
                    if (isBuyNow) {
                        buyNow(count);
                    }
                } else {
                    tv_shop_count.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPriceUpdate(GoodsDetailModel.price_system model) {
                // Price changes picked in the window are passed on only when the info fragment is
                // a NormalGoodsInfoFragment, which initInfoFragment guarantees.
                if (goodsInfoFragment instanceof NormalGoodsInfoFragment) {
                    ((NormalGoodsInfoFragment) goodsInfoFragment).onPriceUpdate(model);
                }
            }
        },buyNowMode);
        //设置layout在PopupWindow中显示的位置
        attrWindow.showAtLocation((View) findViewById(R.id.ll_bottom), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        //添加pop窗口关闭事件，主要是实现关闭时改变背景的透明度
        params.alpha = 0.5f;
        // Dims the activity window to half opacity behind the popup. PopupWindowBack restores
        // alpha 1 on dismiss.
        getWindow().setAttributes(params);
        // The dismiss listener is attached after showing. Dismissal is the only place isShowAttr
        // and the dim are reset.
        attrWindow.setOnDismissListener(new PopupWindowBack());
    }

    /**
     * Posts goodID with the token and uid. Without a network it does nothing, with no message.
     */
    private void addCollection() {
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().addCollection(goodID, ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null) {
                        if (response.body() != null) {

                            try {
                                JSONObject obj = new JSONObject(response.body().string());
                                // errno "0" (compared as a string) means success: a toast, and the
                                // icon and model flag are switched to collected. Other codes show
                                // the server's errdesc.
                                if (obj.optString("errno").equals("0")) {
                                    ToolUtils.toast("收藏成功");
                                    updateCollectonIcon(true);
                                } else {
                                    ToolUtils.toast(obj.optString("errdesc"));
                                }
                            } catch (JSONException e) {
                                ToolUtils.toastNetError();
                            } catch (IOException e) {
                                ToolUtils.toastNetError();
                            }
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
     * Mirrors addCollection with the delete endpoint, and on success switches the icon and flag
     * back to not collected.
     */
    private void deleteCollection() {
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().deleteCollection(goodID, ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null) {
                        if (response.body() != null) {

                            try {
                                JSONObject obj = new JSONObject(response.body().string());
                                // Unlike addCollection, a non-zero errno or a failure shows no
                                // message here.
                                if (obj.optString("errno").equals("0")) {
                                    ToolUtils.toast("取消收藏成功");
                                    updateCollectonIcon(false);
                                }
                            } catch (JSONException e) {

                            } catch (IOException e) {

                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }

    }

    /**
     * Asks the server to prepare an order for goodID with the given quantity. On success it opens
     * order confirmation. With no network it shows the network error toast instead.
     */
    private void buyNow(int count) {
        if(ToolUtils.isNetworkConnected()) {
            // The count goes as a string, so buying 2 units sends "2". The first argument marks
            // the client platform.
            HttpRequest.getRetrofit().prepareOrder("android", ToolUtils.getToken(), ToolUtils.getUid(), goodID, "" + count)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                            if (response != null) {
                                if (response.body() != null) {

                                    try {
                                        JSONObject obj = new JSONObject(response.body().string());
                                        Log.v(TAG, "  order buy now ->" + obj.toString());
                                        // On errno "0", the "data" field is taken as the order id.
                                        // Any other errno shows the server's errdesc.
                                        if (obj.optString("errno").equals("0")) {

                                            Intent intent = new Intent(context, ConfirmOrderActivity.class);
                                            // Both flags mark the order as already prepared and as
                                            // coming from this buy-now flow, for
                                            // ConfirmOrderActivity to read.
                                            intent.putExtra("order_id", obj.optString("data"));
                                            intent.putExtra("qianggou",true );
                                            intent.putExtra("pre_order", true);
                                            context.startActivity(intent);


                                        } else {
                                            ToolUtils.toast(obj.optString("errdesc"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        Log.v(TAG, "  eee->  " + e.toString());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            ToolUtils.toast("生成订单失败");
                        }
                    });
        }else{
            ToolUtils.toastNetError();
        }
    }

    /**
     * Returns the id of the loaded model rather than goodID, so it is null until details have
     * loaded.
     */
    @Override
    public String getID() {
        return goodsDetailModel != null ? goodsDetailModel.id : null;
    }


    /**
     * Swaps the favorite drawable and keeps goodsDetailModel.is_collection in step, so the next
     * tap on rl_collect picks the opposite action.
     */
    private void updateCollectonIcon(boolean isCollected) {
        if (isCollected) {
            iv_collect.setImageResource(R.drawable.collect_icon);
        } else {
            iv_collect.setImageResource(R.drawable.user_icon_collect);
        }
        // The flag is rewritten only if it already held a value. A model whose is_collection is
        // empty keeps it empty, so favorite taps keep doing nothing.
        if (goodsDetailModel != null && !TextUtils.isEmpty(goodsDetailModel.is_collection))
            goodsDetailModel.is_collection = isCollected ? "1" : "0";
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    private WindowManager.LayoutParams params;

    /**
     * 弹出的popWin关闭的事件，主要是为了将背景透明度改回来
     */
    private class PopupWindowBack implements PopupWindow.OnDismissListener {

        /**
         * Clears the open-window guard and fetches the window attributes again before restoring
         * full opacity.
         */
        @Override
        public void onDismiss() {
            isShowAttr = false;
            params = getWindow().getAttributes();
            params.alpha = 1f;
            getWindow().setAttributes(params);
        }

    }

    /**
     * Prebuilds a ChooseGoodsAttrWindow in buy-now mode for the newly loaded model. Its callback
     * mirrors the one in showPopFormBottom, except that a count of 0 or less leaves the badge
     * unchanged.
     */
    private void initPrice() {
        attrWindow = new ChooseGoodsAttrWindow(NormalGoodsDetailActivity.this,
                goodsDetailModel, new ChooseGoodsAttrWindow.onAddCartSuccess() {
            @Override
            public void onAddCartSuccess(int count) {
                if (count > 0) {
                    if (!isBuyNow) {
                        tv_shop_count.setVisibility(View.VISIBLE);
                        tv_shop_count.setText("" + count);
                    } else {
                        tv_shop_count.setVisibility(View.GONE);
                    }
                    if (isBuyNow) {
                        buyNow(count);
                    }
                }
            }

            @Override
            public void onPriceUpdate(GoodsDetailModel.price_system model) {
                if (goodsInfoFragment instanceof NormalGoodsInfoFragment) {
                    ((NormalGoodsInfoFragment) goodsInfoFragment).onPriceUpdate(model);
                }
            }
        },true);
    }

    /**
     * Guard for showParamWindow, cleared by that window's dismiss listener.
     */
    private boolean isShowParam=false;
    public void showParamWindow() {

        // Shows nothing when a parameter window is already open, when no goods are loaded, or when
        // the goods have no parameters.
        if(isShowParam || goodsDetailModel==null || goodsDetailModel.product_params==null || goodsDetailModel.product_params.size()==0)
            return ;
        isShowParam=true;
        // Unlike showPopFormBottom, this fetches the window attributes again before dimming, so it
        // does not depend on params from initBottomView.
        final GoodsParamsWindow window=new GoodsParamsWindow(this,goodsDetailModel.product_params);
        //设置layout在PopupWindow中显示的位置
        window.showAtLocation((View) findViewById(R.id.ll_bottom), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        //添加pop窗口关闭事件，主要是实现关闭时改变背景的透明度
        params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);

        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isShowParam = false;
                params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    /**
     * isBusy keeps initData to one request at a time. isAddingToCart does the same for
     * addToShopCar.
     */
    private boolean isBusy=false,isAddingToCart=false;

    /**
     * 获取商品详情
     */
    @Override
    public void initData() {
        // A reload requested while one is in flight is dropped, not queued. With no network, a
        // toast is shown and the busy flag is left untouched.
        if(isBusy ){
            return ;
        }
        if(!ToolUtils.isNetworkConnected()){
            ToolUtils.toastNetError();
            return ;
        }
        isBusy=true;
        // The request uses goodID from the intent together with the user's token and uid, so
        // favorite state comes back per user.
        HttpRequest.getRetrofit().getGoodsInfo(goodID, ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null) {
                    if (response.body() != null) {

                        try {
                            JSONObject obj = new JSONObject(response.body().string());
                            Log.v("zdxdeeeeee", "  detail ->  " + obj.toString());
                            if (obj.optString("errno").equals("0")) {
                                // The model is replaced before the fragments are notified, so any
                                // fragment reading getGoodsDetailModel from then on sees the new
                                // data.
                                goodsDetailModel = new GoodsDetailModel(obj.optJSONObject("data"));
                                if (goodsInfoFragment instanceof BaseInfoFragment) {
                                    ((BaseInfoFragment) goodsInfoFragment).getGoodsDetailModel();
                                }
                                goodsDetailFragment.getGoodsDetailModel();
                                goodsCommentFragment.getGoodsDetailModel();

                                // A successful load hides the empty view and shows the bottom bar
                                // and content pager. onFailure does the reverse.
                                ll_empty.setVisibility(View.GONE);
                                ll_bottom.setVisibility(View.VISIBLE);
                                vp_content.setVisibility(View.VISIBLE);
                                // A null is_collection leaves the icon as it was. "1" shows
                                // collected and any other value shows not collected.
                                if (goodsDetailModel != null && goodsDetailModel.is_collection != null) {
                                    boolean isCollected = goodsDetailModel.is_collection.equals("1");
                                    updateCollectonIcon(isCollected);
                                }
                                initBottomLayout();
                                // initPrice builds a ChooseGoodsAttrWindow without showing it and
                                // stores it in attrWindow. The next showPopFormBottom
                                // replaces that instance.
                                initPrice();

                                // The model's sec_name and name are passed as the first two share
                                // fields, with an empty third one.
                                initShareInfo(goodsDetailModel.sec_name,goodsDetailModel.name,"");
                            } else {
                                // An error toast appears only when both errno and errdesc are
                                // non-empty. Otherwise the failed load is silent and the previous
                                // model stays in place.
                                if (!TextUtils.isEmpty(obj.optString("errno")) && !TextUtils.isEmpty(obj.optString("errdesc"))) {
                                    ToolUtils.toast(obj.optString("errdesc"));
                                }
                            }
                        } catch (JSONException e) {
                            isBusy=false;
                            e.printStackTrace();
                        } catch (IOException e) {
                            isBusy=false;
                            e.printStackTrace();
                        }
                    }
                }
                // Reached on every onResponse path, including a null response or body, so a later
                // initData can run again.
                isBusy=false;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure switches to the empty view, hiding the bar and content even
                // if earlier data was shown.
                ll_empty.setVisibility(View.VISIBLE);
                ll_bottom.setVisibility(View.GONE);
                vp_content.setVisibility(View.GONE);

                isBusy=false;
            }
        });
    }

    private void addToShopCar() {
        // isAddingToCart ignores repeated taps until the add-to-cart call returns; both the response and
        // failure paths clear it.
        if(isAddingToCart ){
            return ;
        }
        if(!ToolUtils.isNetworkConnected()){
            ToolUtils.toastNetError();
            return ;
        }
        isAddingToCart=true;
        // Adds one unit of goodsDetailModel.id, so the model must already be loaded when this
        // runs.
        HttpRequest.getRetrofit().getAddCart(goodsDetailModel.id, "1", ToolUtils.getToken(), ToolUtils.getUid())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null) {
                            if (response.body() != null) {
                                try {
                                    JSONObject obj = new JSONObject(response.body().string());
                                    Log.v(TAG, "   加入购物车成功   " + obj.toString());
                                    // Success needs both errno "0" and a non-empty data field.
                                    // Otherwise the server's errdesc is shown.
                                    if (obj.optString("errno").equals("0") && !TextUtils.isEmpty(obj.optString("data"))) {
                                        ToolUtils.toast("加入购物车成功");
                                        //通知购物车界面
                                        EventBus.getDefault().post(new UpdateCartEvent());
                                        tv_shop_count.setVisibility(View.VISIBLE);
                                        // The badge counts up from its current text. An empty
                                        // badge becomes "1", and "3" becomes "4".
                                        String text = tv_shop_count.getText().toString();
                                        if (!TextUtils.isEmpty(text)) {
                                            // A badge reading 0 or less is written back unchanged
                                            // rather than incremented.
                                            int old_count = Integer.parseInt(text);
                                            if (old_count > 0) {
                                                ++old_count;
                                            }
                                            tv_shop_count.setText("" + old_count);

                                        } else {
                                            tv_shop_count.setText("1");
                                        }
                                    } else {
                                        ToolUtils.toast(obj.optString("errdesc"));
                                    }
                                } catch (JSONException e) {
                                    isAddingToCart=false;
                                } catch (IOException e) {
                                    isAddingToCart=false;
                                }
                            }
                        }
                        isAddingToCart=false;
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        isAddingToCart=false;
                    }
                });
    }

}
