/*
 * Shows the detail screen for a group-buy product, filling in the hooks of
 * BaseGoodsDetailActivity. initID reads the goods id from the launching intent and loads the
 * cached user info. initBottomView inflates the bottom action bar and wires its buttons. initData
 * fetches the goods details into goodsDetailModel, then updates the collection icon, the prices,
 * the attribute window and the share info. The buttons open the cart, open the customer-service
 * chat, toggle the favourite state, prepare a one-item order or add one item to the cart, each
 * through its own network call. The isBusy and isAddingToCart flags stop a second detail load or
 * cart add from starting while one is still pending.
 */
package com.zendevo.kuaiba.acitity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class GroupBuyDetailActivity extends BaseGoodsDetailActivity {



    private RelativeLayout rl_shop_car;
    private RelativeLayout rl_collect;
    private RelativeLayout rl_group_price;
    private RelativeLayout rl_buy;
    private RelativeLayout rl_kefu;

    private TextView tv_shop_count;
    private TextView tv_collect;
    private ImageView iv_collect;
    private TextView tv_group_price;
    private TextView tv_buy_price;

    /**
     * Read only in the attribute window callback: when true, a positive count hides the cart badge
     * and calls buyNow with that count instead of showing the count on the badge.
     */
    private boolean isBuyNow = false;
    /**
     * Stays null until initData gets a response with errno "0", so most handlers check it before
     * use.
     */
    private GoodsDetailModel goodsDetailModel;
    /**
     * Set just before the add-to-cart request is sent and cleared in both callbacks, so taps made
     * while the request is pending are ignored.
     */
    private boolean isAddingToCart = false;
    private WindowManager.LayoutParams params;
    private ProgressDialog progressDialog;
    private ChooseGoodsAttrWindow attrWindow;
    /**
     * Loaded once in initID and used only to fill the customer-service user data; it may be null,
     * and the kefu handler allows for that.
     */
    private UserInfo LocalUserInfo;

    @Override
    public void initID() {
        // If the intent has no "goods" extra, goodID keeps whatever value it already had.
        if (getIntent() != null) {
            if (getIntent().hasExtra("goods")) {
                goodID = getIntent().getStringExtra("goods");
            }
        }
        LocalUserInfo = ToolUtils.getUserInfo(new ZendevoPreferences(AppDelegate.getAppContext()));
    }

    @Override
    public void initInfoFragment() {
        // initPrice and the price callback cast goodsInfoFragment to this type, so its price
        // updates depend on this choice.
        goodsInfoFragment = new NormalGoodsInfoFragment();
    }

    @Override
    public void initBottomView() {
        // When the base layout has no bottom container, nothing is inflated and the button fields
        // stay null.
        if (ll_bottom != null) {
            LinearLayout inflate = (LinearLayout) getLayoutInflater().inflate(R.layout.qianggou_bottom_layout, null);
            rl_shop_car = (RelativeLayout) inflate.findViewById(R.id.rl_shop_car);
            rl_collect = (RelativeLayout) inflate.findViewById(R.id.rl_collect);
            rl_group_price = (RelativeLayout) inflate.findViewById(R.id.rl_group_price);
            rl_buy = (RelativeLayout) inflate.findViewById(R.id.rl_buy);

            tv_shop_count = (TextView) inflate.findViewById(R.id.tv_shop_count);
            rl_kefu = (RelativeLayout) inflate.findViewById(R.id.rl_kefu);
            tv_collect = (TextView) inflate.findViewById(R.id.tv_collect);
            tv_group_price = (TextView) inflate.findViewById(R.id.tv_group_price);
            tv_buy_price = (TextView) inflate.findViewById(R.id.tv_buy_price);
            iv_collect = (ImageView) inflate.findViewById(R.id.iv_collect);


            // Must run after the findViewById calls above, because initListener dereferences every
            // button field.
            initListener();

            // Clears any existing bottom content so that only the inflated bar remains.
            ll_bottom.removeAllViews();

            // The bar fills the width and is 50dp high, converted to pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ToolUtils.dp2px(50));
            ll_bottom.addView(inflate, params);

            progressDialog = new ProgressDialog(context);

        }
    }


    /**
     * Attaches the click handlers for the five bottom buttons. Every button except customer
     * service sends a user who is not logged in to LoginRegisterActivity with the same "intercept"
     * extra.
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
            public void onClick(View view) {
                // If the customer-service SDK reports that it is unavailable, the tap does
                // nothing.
                if (Unicorn.isServiceAvailable()) {
                    //设置用户自定义
                    YSFUserInfo userInfo = new YSFUserInfo();
                    userInfo.userId = ToolUtils.getUid();

                    // Builds a JSON array of key/value entries, serialised into userInfo.data
                    // before the user info is set on Unicorn.
                    JSONArray array = new JSONArray();

                    try {
                        JSONObject jsonObjectRealName = new JSONObject();
                        jsonObjectRealName.put("key", "real_name");
                        // Falls back to an empty string when there is no user info or no nickname.
                        jsonObjectRealName.put("value", (LocalUserInfo != null && LocalUserInfo.nickname != null)
                                ? LocalUserInfo.nickname
                                : "");
                        array.put(jsonObjectRealName);

                        JSONObject jsonObjectMobilePhone = new JSONObject();
                        jsonObjectMobilePhone.put("key", "mobile_phone");
                        jsonObjectMobilePhone.put("hidden", true);
                        array.put(jsonObjectMobilePhone);

                        JSONObject jsonObjectAvater = new JSONObject();
                        jsonObjectAvater.put("key", "avatar");
                        // Only the user info object is null-checked here. A null avatar passed to
                        // JSONObject.put removes the "value" key instead of storing null.
                        jsonObjectAvater.put("value", LocalUserInfo != null
                                ? LocalUserInfo.avatar
                                : "");
                        array.put(jsonObjectAvater);

                        JSONObject jsonObjectMobilePhone1 = new JSONObject();
                        jsonObjectMobilePhone1.put("key", "mobile_phone");
                        jsonObjectMobilePhone1.put("hidden", true);
                        array.put(jsonObjectMobilePhone1);


                    } catch (JSONException e) {

                    }
                    // If a put throws, the catch block is empty, so the entries added before the
                    // failure are still sent.
                    userInfo.data = array.toString();

                    Unicorn.setUserInfo(userInfo);

                    // This default title is used when the model is not loaded or its name is
                    // empty.
                    String source_title = "商品详情";
                    String source_url = "";

                    if (goodsDetailModel != null) {
                        if (!TextUtils.isEmpty(goodsDetailModel.name)) {
                            source_title = goodsDetailModel.name;
                        }
                        if (!TextUtils.isEmpty(goodsDetailModel.id)) {
                            // The source URL is built only from a non-empty goods id. Otherwise it
                            // stays empty.
                            source_url = "https://www.shop.example/wx.php/About/app_good_detail?gid=" + goodsDetailModel.id;
                        }
                    }

                    ConsultSource source = new ConsultSource("", source_title, source_url);

                    Unicorn.openServiceActivity(context, source_title, source);

                }
            }
        });

        rl_collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    // With no loaded model or an empty is_collection value, the tap does nothing.
                    if (goodsDetailModel != null && !TextUtils.isEmpty(goodsDetailModel.is_collection)) {
                        // A value of "1" means the goods is already collected, so the tap removes
                        // it. Any other non-empty value adds it.
                        if (goodsDetailModel.is_collection.equals("1")) {
                            deleteCollection();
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

        rl_group_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    // The group-price button prepares an order directly, with a quantity of 1.
                    buyNow(1);
                } else {
                    Intent intent = new Intent(context, LoginRegisterActivity.class);
                    intent.putExtra("intercept", true);
                    startActivity(intent);
                }
            }
        });

        rl_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckLogin.hasLogin()) {
                    // The buy button adds one unit to the cart rather than starting an order.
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
     * Returns null until initData has parsed a successful response.
     */
    public GoodsDetailModel getGoodsDetailModel() {
        return goodsDetailModel;
    }

    /**
     * When offline, no request is sent and nothing is shown. On errno "0" it toasts and switches
     * the icon and model to the collected state; otherwise it toasts the server's errdesc.
     */
    private void addCollection() {
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().addCollection(goodID, ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new
                    Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response != null && response.body() != null) {
                                try {
                                    JSONObject json = new JSONObject(response.body().string());
                                    // optString returns "" for a missing key, so the equals call
                                    // cannot throw on a response without errno.
                                    if (json.optString("errno").equals("0")) {
                                        ToolUtils.toast("收藏成功");
                                        updateCollectonIcon(true);
                                    } else {
                                        ToolUtils.toast(json.optString("errdesc"));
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
        }
    }

    /**
     * Unlike addCollection, error responses, parse failures and network failures all pass
     * silently. Only a success toasts and updates the icon.
     */
    private void deleteCollection() {
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().deleteCollection(goodID, ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new
                    Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response != null && response.body() != null) {
                                try {
                                    JSONObject json = new JSONObject(response.body().string());
                                    if (json.optString("errno").equals("0")) {
                                        ToolUtils.toast("取消收藏成功");
                                        updateCollectonIcon(false);
                                    }
                                } catch (JSONException e) {

                                } catch (IOException e) {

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
     * Sends the count as a string to prepareOrder. On errno "0" it opens ConfirmOrderActivity with
     * the returned data as order_id and pre_order set to true. Otherwise it toasts errdesc, and
     * when offline it shows the network-error toast.
     */
    private void buyNow(int count) {
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().prepareOrder("android", ToolUtils.getToken(), ToolUtils.getUid(),
                    goodID, "" + count).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null && response.body() != null) {
                        try {

                            JSONObject json = new JSONObject(response.body().string());
                            Log.v("zdxorder","  order buy now ->" + json.toString());
                            if (json.optString("errno").equals("0")) {
                                Intent intent = new Intent(context, ConfirmOrderActivity.class);
                                // The "data" field is passed on as the order id string, as
                                // returned.
                                intent.putExtra("order_id", json.optString("data"));
                                intent.putExtra("pre_order",true);
                                context.startActivity(intent);
                            } else {
                                ToolUtils.toast(json.optString("errdesc"));
                            }
                        } catch(JSONException e) {

                            e.printStackTrace();
                        } catch(IOException e) {
                            e.printStackTrace();
                        } catch(Exception e){
                            Log.v("zdxorder","  eee->  " + e.toString());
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

    /**
     * Guarded by isAddingToCart so repeated taps cannot send several add-to-cart requests while one is in
     * flight. Relies on goodsDetailModel having been set by initData, because its id is read
     * directly.
     */
    private void addToShopCar() {
        if (isAddingToCart)
            return;

        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        isAddingToCart = true;

        // Uses goodsDetailModel.id rather than goodID, so this call needs the details to be loaded
        // first.
        HttpRequest.getRetrofit()
                .getAddCart(goodsDetailModel.id, "1", ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        Log.v("zdxcart", "   加入购物车成功   " + json.toString());
                        // Success requires both errno "0" and a non-empty "data" field. Any other
                        // response leaves the badge unchanged.
                        if (json.optString("errno").equals("0") && !TextUtils.isEmpty(json.optString("data"))) {
                            ToolUtils.toast("加入购物车成功");
                            // Notifies EventBus subscribers that the cart contents changed.
                            EventBus.getDefault().post(new UpdateCartEvent());
                            tv_shop_count.setVisibility(View.VISIBLE);
                            // The badge is updated locally, without another request: for example,
                            // "3" becomes "4", and an empty badge becomes "1".
                            String count = tv_shop_count.getText().toString();
                            if (!TextUtils.isEmpty(count)) {
                                int c = Integer.parseInt(count);
                                if (c > 0) c++;
                                tv_shop_count.setText("" + c);
                            } else {
                                tv_shop_count.setText("1");
                            }
                        }
                    } catch (JSONException e) {
                        isAddingToCart = false;
                    } catch (IOException e) {
                        isAddingToCart = false;
                    }
                }
                // Runs after every onResponse path, including a null body, so the guard is always
                // released once a response arrives.
                isAddingToCart = false;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                isAddingToCart = false;
            }
        });
    }





    /**
     * Also writes "1" or "0" back into the model so the next tap on the collect button chooses the
     * opposite action. The model is updated only when it already holds a non-empty is_collection
     * value.
     */
    private void updateCollectonIcon(boolean collect) {
        if (collect) {
            iv_collect.setImageResource(R.drawable.collect_icon);
        } else {
            iv_collect.setImageResource(R.drawable.user_icon_collect);
        }
        if (goodsDetailModel != null && !TextUtils.isEmpty(goodsDetailModel.is_collection))
            goodsDetailModel.is_collection = collect ? "1" : "0";
    }

    /**
     * The buy price shows crossed_price and the group price shows price, each prefixed with a yen
     * sign. A missing price_system leaves the texts unchanged.
     */
    private void initPrice() {
        if (tv_buy_price != null && goodsDetailModel != null && goodsDetailModel.price_system != null) {
            tv_buy_price.setText("¥" + goodsDetailModel.price_system.crossed_price);
        }
        if (tv_group_price != null && goodsDetailModel != null && goodsDetailModel.price_system != null) {
            tv_group_price.setText("¥" + goodsDetailModel.price_system.price);
        }

        // A new attribute window is created with the current model each time this runs, replacing
        // any earlier one.
        attrWindow =
                new ChooseGoodsAttrWindow(this, goodsDetailModel, new ChooseGoodsAttrWindow.onAddCartSuccess() {
                    @Override
                    public void onAddCartSuccess(int count) {
                        // Counts of zero or less are ignored.
                        if (count > 0) {
                            if (!isBuyNow) {
                                tv_shop_count.setVisibility(View.VISIBLE);
                                tv_shop_count.setText("" + count);
                            } else {
                                tv_shop_count.setVisibility(View.GONE);
                            }
                            if (isBuyNow)
                                buyNow(count);
                        }
                    }

                    @Override
                    public void onPriceUpdate(GoodsDetailModel.price_system ps) {
                        // Forwards the selected price to the info fragment only when it is a
                        // NormalGoodsInfoFragment.
                        if (goodsInfoFragment instanceof NormalGoodsInfoFragment)
                            ((NormalGoodsInfoFragment) goodsInfoFragment).onPriceUpdate(ps);
                    }
                }, true);

    }

    @Override
    public String getID() {
        // Null until the details have loaded.
        if (goodsDetailModel != null) return goodsDetailModel.id;
        return null;
    }

    /**
     * Set before the detail request is sent and cleared in both callbacks, so repeated initData
     * calls while a load is pending return at once.
     */
    private boolean isBusy = false;

    @Override
    public void initData() {
        if (isBusy)
            return;
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        isBusy = true;

        HttpRequest.getRetrofit()
                .getGoodsInfo(goodID, ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        Log.v("zdxdeeeeee", "  detail ->  " + json.toString());
                        if (json.optString("errno").equals("0")) {
                            // The model is built from the "data" object. A missing "data" key
                            // gives optJSONObject's null to the constructor.
                            goodsDetailModel = new GoodsDetailModel(json.optJSONObject("data"));
                            // Each child fragment's getGoodsDetailModel is called right after the
                            // model is assigned, so it runs against the new data.
                            if (goodsInfoFragment instanceof BaseInfoFragment) {
                                ((BaseInfoFragment) goodsInfoFragment).getGoodsDetailModel();
                            }
                            goodsDetailFragment.getGoodsDetailModel();
                            goodsCommentFragment.getGoodsDetailModel();


                            // The empty view is swapped for the content and the bottom bar only
                            // after a successful load.
                            ll_empty.setVisibility(View.GONE);
                            ll_bottom.setVisibility(View.VISIBLE);
                            vp_content.setVisibility(View.VISIBLE);

                            // A null is_collection leaves the icon as it was. Otherwise "1" shows
                            // the collected icon and any other value shows the uncollected one.
                            if (goodsDetailModel != null && goodsDetailModel.is_collection != null) {
                                boolean collect = false;
                                if (goodsDetailModel.is_collection.equals("1")) collect = true;

                                updateCollectonIcon(collect);
                            }
                            // initPrice must come after the model is assigned, because it reads
                            // prices from it and builds the attribute window with it.
                            initPrice();
                            initShareInfo(goodsDetailModel.sec_name, goodsDetailModel.name, "");
                        } else {
                            // An error is shown only when the response has both a non-empty errno
                            // and a non-empty errdesc.
                            if (!TextUtils.isEmpty(json.optString("errno")) && !TextUtils.isEmpty(json.optString(
                                    "errdesc"))) {
                                ToolUtils.toast(json.optString("errdesc"));
                            }
                        }
                    } catch (JSONException e) {
                        isBusy = false;
                        e.printStackTrace();
                    } catch (IOException e) {
                        isBusy = false;
                        e.printStackTrace();
                    }
                }
                // Releases the guard on every response path, whatever the outcome.
                isBusy = false;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure the empty view is shown and the content and bottom bar are
                // hidden.
                ll_empty.setVisibility(View.VISIBLE);
                ll_bottom.setVisibility(View.GONE);
                vp_content.setVisibility(View.GONE);
                isBusy = false;
            }
        });
    }
}
