/*
 * Shows one product's detail screen and its purchase, cart, collect, share and customer-service
 * actions. onCreate loads the cached user info, then initView wires the buttons and a three-page
 * pager of fragments, and initData reads the goods id from the intent and requests the product. A
 * successful detail response builds goodsDetailModel and tells each fragment to read it. The
 * collect, customer-service, attribute and parameter actions read that same model. Cart, collect,
 * buy-now and add-to-cart taps need a login and otherwise open LoginRegisterActivity, and the
 * boolean flags stop overlapping requests and stacked popups.
 */
package com.zendevo.kuaiba.acitity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import zendevo.xiaotan.com.widget.view.NoScrollViewPager;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.fragment.gooddetails.GoodsCommentFragment;
import com.zendevo.kuaiba.fragment.gooddetails.GoodsDetailFragment;
import com.zendevo.kuaiba.fragment.gooddetails.GoodsInfoFragment;
import com.zendevo.kuaiba.model.CheckLogin;
import com.zendevo.kuaiba.model.GoodsDetailModel;
import com.zendevo.kuaiba.model.WebviewDelegate;
import com.zendevo.kuaiba.model.adapter.ItemTitlePagerAdapter;
import com.zendevo.kuaiba.widget.ChooseGoodsAttrWindow;
import com.zendevo.kuaiba.widget.GoodsParamsWindow;
import com.zendevo.kuaiba.wxapi.WXPayDelegate;
import com.gxz.PagerSlidingTabStrip;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;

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

public class GoodsDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the goods id. initData reads it, and every request that takes a goods
     * id sends the value read here.
     */
    public static final String GOOD_ID = "goods";
    public PagerSlidingTabStrip psts_tabs;
    public NoScrollViewPager vp_content;
    /**
     * Pages in pager order: info, detail, comment. The index of each page matches the position of
     * its title in the array given to the adapter.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    public TextView tv_title;
    private RelativeLayout rl_shop_car;
    private RelativeLayout rl_collect;
    private RelativeLayout rl_kefu;
    private TextView tv_buy_now;
    private TextView tv_add_shopcar;
    private LinearLayout ll_bottom;
    private LinearLayout ll_empty;
    private LinearLayout ll_back;
    private Dialog shareDialog;
    private ImageView iv_shop_car;
    public TextView tv_shop_count;
    private ImageView iv_collect;
    private ImageView iv_share;

    /**
     * The buy-now and add-to-cart buttons set this before they open the attribute window. The
     * window callbacks read it only when they fire, so the mode in force at that moment decides
     * between updating the badge and placing an order.
     */
    private boolean isBuyNow = false;
    /**
     * True while the attribute window is open. Its dismiss listener clears it, so repeated taps
     * cannot stack windows.
     */
    private boolean isShowAttr = false;
    /**
     * Set just before the detail request is queued and cleared on every response path and on
     * failure. Calls made while it is set are dropped.
     */
    private boolean isBusy = false;
    /**
     * Same guard as isShowAttr, but for the parameters window.
     */
    private boolean isShowParam = false;
    private GoodsInfoFragment goodsInfoFragment;
    private GoodsDetailFragment goodsDetailFragment;
    private GoodsCommentFragment goodsCommentFragment;
    /**
     * Replaced by initPrice after each successful detail load and again each time
     * showPopFormBottom opens a window.
     */
    private ChooseGoodsAttrWindow attrWindow;
    /**
     * Window attributes shared by both popups: alpha goes to 0.5 when a popup shows and back to 1
     * when it is dismissed.
     */
    private WindowManager.LayoutParams params;
    private Context context;
    /**
     * Stays null when the intent carries no goods id extra. Requests then still go out with that
     * null value.
     */
    private String goodID;
    private ZendevoPreferences zendevoPreferences;
    /**
     * Null until the first successful detail response. Most handlers check for null before they
     * use it.
     */
    private GoodsDetailModel goodsDetailModel;
    /**
     * Read once from preferences in onCreate and may be null. The customer-service data then falls
     * back to empty values.
     */
    private UserInfo LocalUserInfo;
    /**
     * The logo comes from getShareInfo, and the subtitle and title come from the detail response.
     * showShare refuses to open until all three are non-empty.
     */
    private String weixin_share_logo;
    private String weixin_share_info;
    private String weixin_share_title;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views. initView must run before
        // initData, because the detail callbacks touch the views and fragments it creates.
        setContentView(R.layout.goodsdetail_activity);
        this.context = this;
        this.LocalUserInfo = ToolUtils.getUserInfo(new ZendevoPreferences(AppDelegate.getAppContext()));
        initView();
        initData();

    }

    private void initView() {
        psts_tabs = (PagerSlidingTabStrip) findViewById(R.id.psts_tabs);
        vp_content = (NoScrollViewPager) findViewById(R.id.vp_content);
        tv_title = (TextView) findViewById(R.id.tv_title);
        rl_shop_car = (RelativeLayout) findViewById(R.id.rl_shop_car);
        rl_collect = (RelativeLayout) findViewById(R.id.rl_collect);
        rl_kefu = (RelativeLayout) findViewById(R.id.rl_kefu);
        tv_buy_now = (TextView) findViewById(R.id.tv_buy_now);
        tv_add_shopcar = (TextView) findViewById(R.id.tv_add_shopcar);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        iv_shop_car = (ImageView) findViewById(R.id.iv_shop_car);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsDetailActivity.this.finish();
            }
        });
        iv_collect = (ImageView) findViewById(R.id.iv_collect);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        //更新购物车数量 但是不跟后台同步
        tv_shop_count = (TextView) findViewById(R.id.tv_shop_count);
        rl_shop_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user is sent to the cart through the web-view delegate using an
                // in-app scheme address. Anyone else gets the same login redirect that the
                // collect, buy-now and add-to-cart handlers use.
                if (CheckLogin.hasLogin()) {
                    WebviewDelegate.startWebViewActivty(GoodsDetailActivity.this.context, "kb://cart", null);
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    // The "intercept" flag is only passed along here. What it changes is decided
                    // inside LoginRegisterActivity.
                    intent.putExtra("intercept", true);
                    startActivity(intent);

                }
            }
        });
        iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否安装微信客户端
                boolean isWXAppInstalledAndSupported = WXPayDelegate.isWXAppInstalled(context);
                // If the check fails, the tap does nothing and shows no message.
                if (isWXAppInstalledAndSupported) {
                    showShare();
                }

            }
        });
        rl_kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole handler is skipped when the service reports that it is unavailable.
                if (Unicorn.isServiceAvailable()) {

                    YSFUserInfo userInfo = new YSFUserInfo();
                    // Identifies the user to the service by the stored uid. The profile fields
                    // follow as a JSON array of key/value objects.
                    userInfo.userId = ToolUtils.getUid();
                    //这里是自定义信息
                    JSONArray userData = new JSONArray();
                    try {
                        JSONObject obj1 = new JSONObject();
                        obj1.put("key", "real_name");
                        // Falls back to an empty string when either the user info or its nickname
                        // is null, so the entry always has a value.
                        obj1.put("value", (LocalUserInfo != null && LocalUserInfo.nickname != null) ? LocalUserInfo.nickname : "");
                        userData.put(obj1);

                        JSONObject obj2 = new JSONObject();
                        obj2.put("key", "mobile_phone");
                        // Entries marked hidden carry no value, only the key and the flag.
                        obj2.put("hidden", true);
                        userData.put(obj2);

                        JSONObject obj3 = new JSONObject();
                        obj3.put("key", "avatar");
                        // An empty string is used only when there is no user info at all. If the
                        // user info exists but its avatar is null, JSONObject.put with a null
                        // value leaves the value key out.
                        obj3.put("value", LocalUserInfo != null ? LocalUserInfo.avatar : "");
                        userData.put(obj3);

                        JSONObject obj4 = new JSONObject();
                        obj4.put("key", "mobile_phone");
                        obj4.put("hidden", true);
                        userData.put(obj4);

                    } catch (JSONException e) {
                    }
                    userInfo.data = userData.toString();

                    Unicorn.setUserInfo(userInfo);
                    // Empty first argument of ConsultSource. The fallback title and empty link
                    // below are used until the product model has loaded.
                    String value = "";
                    String goodsname = "商品详情";
                    String goodsurl = "";

                    if (goodsDetailModel != null) {
                        if (!TextUtils.isEmpty(goodsDetailModel.name)) {
                            goodsname = goodsDetailModel.name;
                        }
                        if (!TextUtils.isEmpty(goodsDetailModel.id)) {
                            // The link is built only from a non-empty product id. Without an id,
                            // the consultation opens with an empty link.
                            goodsurl = "https://www.shop.example/wx.php/About/app_good_detail?gid=" + goodsDetailModel.id;
                        }
                    }
                    ConsultSource source = new ConsultSource(value, goodsname, goodsurl);
                    Unicorn.openServiceActivity(context, goodsname, source);
                }
            }
        });
        rl_collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    // Taps are ignored until a loaded model has a non-empty is_collection. "1"
                    // means already collected, so the tap removes it, and any other value adds it.
                    if (goodsDetailModel != null && !TextUtils.isEmpty(goodsDetailModel.is_collection)) {
                        //取消收藏
                        if (goodsDetailModel.is_collection.equals("1")) {
                            deleteCollection();
                            //收藏
                        } else {
                            addCollection();
                        }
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
                    // Set before the window is built, so its callback later treats a positive
                    // count as an order quantity rather than a badge update.
                    isBuyNow = true;
                    showPopFormBottom(ll_bottom, true);
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    intent.putExtra("intercept", true);
                    startActivity(intent);
                }

            }
        });
        ll_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This view is shown only after a failed detail request, and tapping it retries
                // the request. The isBusy guard drops the tap while a request is still running.
                getGoodsDetail();
            }
        });
        tv_add_shopcar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    isBuyNow = false;
                    showPopFormBottom(ll_bottom, false);
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    intent.putExtra("intercept", true);
                    startActivity(intent);
                }
            }
        });

        // The fragments are created once here. The activity keeps its own references so the detail
        // callback can notify each one directly.
        goodsInfoFragment = new GoodsInfoFragment();
        fragmentList.add(goodsInfoFragment);
        goodsDetailFragment = new GoodsDetailFragment();
        fragmentList.add(goodsDetailFragment);
        goodsCommentFragment = new GoodsCommentFragment();
        fragmentList.add(goodsCommentFragment);
        vp_content.setAdapter(new ItemTitlePagerAdapter(getSupportFragmentManager(), fragmentList, new String[]{"商品", "详情", "评价"}));
        //三个界面都不销毁
        vp_content.setOffscreenPageLimit(3);
        psts_tabs.setViewPager(vp_content);
        // Runs alongside the detail request. Its only effect is to set the share logo.
        getShareInfo();

    }

    private void initData() {
        zendevoPreferences = new ZendevoPreferences();
        // Without the extra, goodID stays null and getGoodsDetail still sends the request.
        if (getIntent() != null && getIntent().hasExtra(GOOD_ID)) {
            goodID = getIntent().getStringExtra(GOOD_ID);
        }
        getGoodsDetail();
    }


    /*商品属性选择  false进入购物车 true 立即购买*/
    public void showPopFormBottom(View view, boolean buynow) {
        // Stops a second window from opening while one is showing. The flag is reset only by the
        // dismiss listener below.
        if (isShowAttr) {
            return;
        }
        isShowAttr = true;
//         按钮监听
        attrWindow = new ChooseGoodsAttrWindow(this, goodsDetailModel, new ChooseGoodsAttrWindow.onAddCartSuccess() {
            @Override
            public void onAddCartSuccess(int cartCount) {
                // In cart mode a positive count shows on the badge, e.g. 3 shows "3". In buy-now
                // mode the badge is hidden and the same count becomes the order quantity for
                // buyNow. Zero or less hides the badge.
                if (cartCount > 0) {
                    //购物车
                    if (!isBuyNow) {
                        tv_shop_count.setVisibility(View.VISIBLE);
                        tv_shop_count.setText(cartCount + "");
                        //立即购买
                    } else {
                        tv_shop_count.setVisibility(View.GONE);
                    }
                    if (isBuyNow) {
                        buyNow(cartCount);
                    }
                } else {
                    tv_shop_count.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPriceUpdate(GoodsDetailModel.price_system price_system){
                // Selected prices are pushed to the info page. This is the same forwarding that
                // initPrice sets up.
                goodsInfoFragment.onPriceUpdate(price_system);
            }
        },buynow);
        // 显示窗口
        attrWindow.showAtLocation((View) findViewById(R.id.ll_bottom), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

        // 设置背景颜色变暗
        params = getWindow().getAttributes();
        // Dims the activity while the popup is shown. Without the reset in onDismiss, the screen
        // would stay dimmed.
        params.alpha = 0.5f;
        getWindow().setAttributes(params);

        attrWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isShowAttr = false;
                params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    private void getGoodsDetail() {
        // Re-entry guard: a tap on the empty view during a running request is ignored.
        if (isBusy) {
            return;
        }
        // When offline, only a toast is shown. isBusy stays false and the views keep their current
        // visibility.
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        isBusy = true;
        HttpRequest.getRetrofit().getGoodsInfo(goodID,
                ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response != null && response.body() != null) {
                        // The body can be read only once. A read failure lands in the IOException
                        // handler, which still clears isBusy.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        Log.v("zdxde","  detail ->  "+jsonObject.toString() );
                        // Success is the string "0". optString returns an empty string when errno
                        // is missing, so a missing code falls through to the error branch.
                        if (jsonObject.optString("errno").equals("0")) {
                            goodsDetailModel = new GoodsDetailModel(jsonObject.optJSONObject("data"));
                            // These calls must follow the assignment above, because they tell each
                            // fragment to read the freshly built model.
                            goodsInfoFragment.getGoodsDetailModel();
                            goodsDetailFragment.getGoodsDetailModel();
                            goodsCommentFragment.getGoodsDetailModel();
                            // Swaps the retry view for the content and the bottom bar. This undoes
                            // what onFailure sets.
                            ll_empty.setVisibility(View.GONE);
                            ll_bottom.setVisibility(View.VISIBLE);
                            vp_content.setVisibility(View.VISIBLE);
                            // Brings the collect icon in line with the server's flag, where "1"
                            // means collected.
                            if(goodsDetailModel!=null&&goodsDetailModel.is_collection!=null){
                                boolean isCollection = goodsDetailModel.is_collection.equals("1") ;
                                updateCollectonIcon(isCollection);
                            }
                            // Rebuilds the price window with the new model on every successful
                            // load.
                            initPrice();
                            // Subtitle and title for sharing. Together with the logo, these unlock
                            // showShare.
                            weixin_share_info = goodsDetailModel.sec_name;
                            weixin_share_title = goodsDetailModel.name;
                        }
                        else if( (!TextUtils.isEmpty(jsonObject.optString("errno")))
                                && (!TextUtils.isEmpty(jsonObject.optString("errdesc")))  ){
                            ToolUtils.toast(jsonObject.optString("errdesc"));
                        }
                    }
                    // isBusy is cleared on every parse outcome so the retry view and later calls
                    // can request again.
                    isBusy = false;
                } catch (JSONException e) {
                    isBusy = false;
                    e.printStackTrace();
                } catch (IOException e) {
                    isBusy = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failure hides the content and bottom bar and shows the tappable retry
                // view.
                ll_empty.setVisibility(View.VISIBLE);
                ll_bottom.setVisibility(View.GONE);
                vp_content.setVisibility(View.GONE);
                isBusy = false;
            }
        });
    }

    /**
     * Builds a selection window in buy-now mode but never shows it here; its onPriceUpdate
     * forwards prices to goodsInfoFragment. It holds attrWindow until showPopFormBottom
     * replaces it. Its callback also reads isBuyNow at the time it fires, but a count of zero or
     * less leaves the badge as it is.
     */
    private void initPrice() {
        attrWindow = new ChooseGoodsAttrWindow(this, goodsDetailModel, new ChooseGoodsAttrWindow.onAddCartSuccess() {
            @Override
            public void onAddCartSuccess(int cartCount) {
                if (cartCount > 0) {
                    //购物车
                    if (!isBuyNow) {
                        tv_shop_count.setVisibility(View.VISIBLE);
                        tv_shop_count.setText(cartCount + "");
                        //立即购买
                    } else {
                        tv_shop_count.setVisibility(View.GONE);
                    }
                    if (isBuyNow) {
                        buyNow(cartCount);
                    }
                }
            }

            @Override
            public void onPriceUpdate(GoodsDetailModel.price_system price_system){
                goodsInfoFragment.onPriceUpdate(price_system);
            }

        }, true);
    }

    /**
     * Returns null until the first successful detail response.
     */
    public GoodsDetailModel getGoodsDetailModel() {
        return goodsDetailModel;
    }

    public void showParamWindow() {
        // Does nothing if the window is already open, the model has not loaded, or the product has
        // no parameters.
        if(isShowParam||goodsDetailModel==null||goodsDetailModel.product_params==null||goodsDetailModel.product_params.size()==0){
            return;
        }
        isShowParam = true;
//         按钮监听
        final GoodsParamsWindow goodsParamsWindow = new GoodsParamsWindow(this, goodsDetailModel.product_params);
        // 显示窗口
        goodsParamsWindow.showAtLocation((View) findViewById(R.id.ll_bottom), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

        // 设置背景颜色变暗
        params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);

        goodsParamsWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the guard and restores full opacity, as the attribute window's listener
                // does.
                isShowParam = false;
                params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    //    buy now 生成订单
    private void buyNow(int cartCount) {
        // When offline, only the network toast is shown and no order is prepared.
        if (ToolUtils.isNetworkConnected()) {
            // Sends the platform name, the credentials, the goods id and the quantity as a string.
            // For example, a count of 2 is sent as "2".
            HttpRequest.getRetrofit().prepareOrder("android", ToolUtils.getToken(), ToolUtils.getUid(), goodID, cartCount + "").enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A null response or body shows nothing to the user.
                    if (response != null && response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Log.v("zdxorder","  order buy now ->"+jsonObject.toString() );
                            // On success, the data string is treated as the order id and handed to
                            // ConfirmOrderActivity with pre_order set to true.
                            if (jsonObject.optString("errno").equals("0")) {
                                Intent intent = new Intent(context, ConfirmOrderActivity.class);
                                intent.putExtra("order_id", jsonObject.optString("data"));
                                intent.putExtra("pre_order", true);
                                startActivity(intent);
                            } else {
                                // Other error codes show the server's errdesc. Parse and read
                                // errors, and network failure, show the generic failure toast.
                                ToolUtils.toast(jsonObject.optString("errdesc"));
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
        } else {
            ToolUtils.toastNetError();
        }
    }

    //添加收藏
    private void addCollection() {
        // When offline, nothing happens and no message is shown. Parse errors and network failures
        // are also ignored silently.
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().addCollection(goodID, ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response != null && response.body() != null) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if (jsonObject.optString("errno").equals("0")) {
                                ToolUtils.toast("收藏成功");
                                // Updates the icon and sets the model flag to "1", so the next
                                // collect tap takes the remove branch.
                                updateCollectonIcon(true);
                            } else {
                                ToolUtils.toast(jsonObject.optString("errdesc"));
                            }
                        }
                    } catch (JSONException e) {
                    } catch (IOException e) {
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }

    //取消收藏
    private void deleteCollection() {
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().deleteCollection(goodID, ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response != null && response.body() != null) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // Only success gives feedback here. Unlike addCollection, an error
                            // code shows no message.
                            if (jsonObject.optString("errno").equals("0")) {
                                ToolUtils.toast("取消收藏成功");
                                updateCollectonIcon(false);
                            }
                        }
                    } catch (JSONException e) {
                    } catch (IOException e) {
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }

    //更新收藏icon
    private void updateCollectonIcon(boolean iscollect) {
        // Chooses the collected or uncollected drawable.
        if (iscollect) {
            iv_collect.setImageResource(R.drawable.collect_icon);
        } else {
            iv_collect.setImageResource(R.drawable.user_icon_collect);
        }

        // The flag is rewritten only when the model already holds a non-empty value. For example,
        // after a successful add it becomes "1", and the next tap calls deleteCollection.
        if (goodsDetailModel != null && !TextUtils.isEmpty(goodsDetailModel.is_collection)) {
            goodsDetailModel.is_collection = iscollect ? "1" : "0";
        }
    }
    /*
   * 显示分享框
   * */
    private void showShare() {
        // The dialog is created once and reused on later taps. A tap while it is showing is
        // ignored.
        if (shareDialog == null) {
            shareDialog = new Dialog(this, R.style.common_dialog);
        }
        if (shareDialog.isShowing()) {
            return;
        }
        // Needs the logo from getShareInfo and the subtitle and title from the detail response. If
        // either request has not succeeded, only a failure toast appears.
        if (TextUtils.isEmpty(weixin_share_logo)||TextUtils.isEmpty(weixin_share_info)||TextUtils.isEmpty(weixin_share_title)) {
            ToolUtils.toast("获取分享信息失败");
            return;
        }
        // Fresh content is inflated on each show and the listeners are attached again, so no views
        // are kept from an earlier show.
        View inflate = LayoutInflater.from(this).inflate(R.layout.sharedialoglayout, null);
        shareDialog.setContentView(inflate);
        shareDialog.show();
        View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Both share targets call weShare on a new background thread with the goods
                    // page link built from goodID. The pengyou view passes 0 and the weixin view
                    // passes 1.
                    case R.id.view_share_pengyou:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WXPayDelegate.weShare(context,weixin_share_logo,weixin_share_info,weixin_share_title,"https://www.shop.example/wx.php/Good/detail?gid="+goodID,0 );
                            }
                        }).start();
                        break;
                    case R.id.view_share_weixin:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WXPayDelegate.weShare(context,weixin_share_logo,weixin_share_info,weixin_share_title,"https://www.shop.example/wx.php/Good/detail?gid="+goodID,1 );
                            }
                        }).start();
                        break;
                }
                // Runs for every click, including the cancel button, which matches no case and so
                // only dismisses the dialog.
                shareDialog.dismiss();
            }
        };
        ViewGroup view_share_weixin = (ViewGroup) inflate.findViewById(R.id.view_share_weixin);
        ViewGroup view_share_pengyou = (ViewGroup) inflate.findViewById(R.id.view_share_pengyou);
        Button share_cancel_btn = (Button) inflate.findViewById(R.id.share_cancel_btn);
        view_share_weixin.setOnClickListener(shareClickListener);
        view_share_pengyou.setOnClickListener(shareClickListener);
        share_cancel_btn.setOnClickListener(shareClickListener);
        Window window = shareDialog.getWindow();
        // Removing the decor padding, using full width and setting bottom gravity makes the dialog
        // sit as a sheet along the bottom edge.
        window.getDecorView().setPadding(0, 0, 0, 0);
        // This local params hides the field of the same name, so the popups' saved attributes are
        // left alone.
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }
    private void getShareInfo(){
        // When offline, the logo stays unset and showShare keeps refusing with its failure toast.
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().getShareInfo().enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response != null && response.body() != null) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Log.v("zdxshare","   分享信息 "+jsonObject.toString() );
                            if (jsonObject.optString("errno").equals("0")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                // Only the logo is taken from this response. The other share texts
                                // come from the detail request.
                                weixin_share_logo = data.optString("weixin_share_logo");
                            }
                        }
                    } catch (JSONException e) {
                    } catch (IOException e) {
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }
}
