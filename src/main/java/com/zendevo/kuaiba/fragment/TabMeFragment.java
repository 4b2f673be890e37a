package com.zendevo.kuaiba.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zendevo.kuaiba.acitity.CollectActivity;
import com.zendevo.kuaiba.acitity.DiscountActivity;
import com.zendevo.kuaiba.acitity.GroupBuyDetailActivity;
import com.zendevo.kuaiba.acitity.LoginRegisterActivity;
import com.zendevo.kuaiba.acitity.MessageCenterActivity;
import com.zendevo.kuaiba.acitity.MyAddressActivity;
import com.zendevo.kuaiba.acitity.SettingsActivity;
import com.zendevo.kuaiba.acitity.WebViewActivity;
import com.zendevo.kuaiba.model.CheckLogin;
import com.zendevo.kuaiba.model.DataCleanManager;
import com.zendevo.kuaiba.model.UpdateUserView;
import com.zendevo.kuaiba.model.WebviewDelegate;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.squareup.picasso.Picasso;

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

/**
 * The "me" tab. It shows login state, avatar and name, the unread-message badge and the cache
 * size. The view is rebuilt through initView after a login result, a handler message or an
 * UpdateUserView event.
 */
public class TabMeFragment extends Fragment implements View.OnClickListener {

    private View mRootView;

    private RelativeLayout rl_user;
    private LinearLayout ll_login_register;
    private ImageView iv_settings;
    private RelativeLayout rl_message;
    private TextView tv_message_count;
    private ImageView iv_messages;
    private ImageView iv_user_icon;
    private TextView tv_login;
    private TextView tv_register;
    private RelativeLayout rl_like;
    private RelativeLayout rl_discount;  // 我的优惠券
    private RelativeLayout rl_address;
    private RelativeLayout rl_clear_cache;
    private RelativeLayout rl_contact_service;
    private RelativeLayout rl_about_me;
    private TextView tv_cache_size;
    private TextView tv_user_name;

    private ImageView iv_bottom;

    private boolean hasLogin = false;
    private UserInfo userInfo;

    private Context mContext;

    private ZendevoPreferences zendevoPreferences;

    private MyHandler myHandler;

    private TextView tv_token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once in onCreate. Every Intent built in onClick uses it.
        mContext = getContext();
        zendevoPreferences = new ZendevoPreferences(AppDelegate.getAppContext());

        myHandler = new MyHandler();
        // Paired with the unregister in onDestroy, so events are received from creation until
        // destruction.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tab_me_layout, container, false);
        this.rl_user = (RelativeLayout) mRootView.findViewById(R.id.rl_user);
        this.ll_login_register = (LinearLayout) mRootView.findViewById(R.id.ll_login_register);
        this.iv_settings = (ImageView) mRootView.findViewById(R.id.iv_settings);
        this.rl_message = (RelativeLayout) mRootView.findViewById(R.id.rl_message);
        this.tv_message_count = (TextView) mRootView.findViewById(R.id.tv_message_count);
        this.iv_messages = (ImageView) mRootView.findViewById(R.id.iv_messages);
        this.iv_user_icon = (ImageView) mRootView.findViewById(R.id.iv_user_icon);
        this.tv_login = (TextView) mRootView.findViewById(R.id.tv_login);
        this.tv_register = (TextView) mRootView.findViewById(R.id.tv_register);
        this.rl_like = (RelativeLayout) mRootView.findViewById(R.id.rl_like);
        this.rl_discount = (RelativeLayout) mRootView.findViewById(R.id.rl_discount);  // 我的优惠券
        this.rl_address = (RelativeLayout) mRootView.findViewById(R.id.rl_address);
        this.rl_clear_cache = (RelativeLayout) mRootView.findViewById(R.id.rl_clear_cache);
        this.rl_contact_service = (RelativeLayout) mRootView.findViewById(R.id.rl_contact_service);
        this.rl_about_me = (RelativeLayout) mRootView.findViewById(R.id.rl_about_me);
        this.tv_cache_size = (TextView) mRootView.findViewById(R.id.tv_cache_size);
        this.tv_user_name = (TextView) mRootView.findViewById(R.id.tv_user_name);
        this.iv_bottom = (ImageView) mRootView.findViewById(R.id.iv_bottom);

        tv_token = (TextView) mRootView.findViewById(R.id.tv_token);
        tv_token.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), GroupBuyDetailActivity.class);
                intent.putExtra("goods", "1");
                startActivity(intent);
            }
        });

        // Must come after every findViewById above, because initView dereferences those fields
        // straight away.
        initView();

        // If the size calculation throws, the label is set to an empty string instead of crashing
        // view creation.
        String cacheSize = "";
        try {
            cacheSize = DataCleanManager.getTotalCacheSize(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        tv_cache_size.setText(cacheSize);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the badge is refreshed after returning from any screen opened
        // here.
        getMessageCount();
    }

    /**
     * The logged-in state comes only from the stored user info. A null UserInfo or an empty token
     * both give the logged-out layout. Calling this again is harmless, because each
     * setOnClickListener replaces the previous listener.
     */
    private void initView() {
        userInfo = ToolUtils.getUserInfo(zendevoPreferences);

        if (userInfo == null || TextUtils.isEmpty(userInfo.token)) {
            hasLogin = false;
        } else {
            hasLogin = true;
        }

        if (hasLogin) {
            iv_settings.setVisibility(View.VISIBLE);

            ll_login_register.setVisibility(View.GONE);
            rl_like.setVisibility(View.VISIBLE);
            iv_bottom.setVisibility(View.VISIBLE);

            // Avatar and nickname fallbacks are handled inside updateShow.
            updateShow(userInfo);
        } else {
            iv_user_icon.setImageResource(R.drawable.common_img_default);
            tv_user_name.setText("您还没有登录");
            iv_settings.setVisibility(View.GONE);
            ll_login_register.setVisibility(View.VISIBLE);
            rl_like.setVisibility(View.GONE);
            iv_bottom.setVisibility(View.GONE);
        }

        tv_token.setText(ToolUtils.getToken());

        iv_user_icon.setOnClickListener(this);
        rl_message.setOnClickListener(this);
        iv_settings.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        rl_like.setOnClickListener(this);
        rl_discount.setOnClickListener(this);
        rl_contact_service.setOnClickListener(this);
        rl_address.setOnClickListener(this);
        rl_about_me.setOnClickListener(this);
        rl_clear_cache.setOnClickListener(this);
    }

    /**
     * A null argument leaves the avatar and name views exactly as they were.
     */
    private void updateShow(UserInfo userInfo) {
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.avatar)) {
                Picasso.with(getContext()).load(userInfo.avatar).into(iv_user_icon);
            } else {
                iv_user_icon.setImageResource(R.drawable.common_img_default);
            }

            if (!TextUtils.isEmpty(userInfo.nickname)) {
                tv_user_name.setText(userInfo.nickname);
            } else {
                tv_user_name.setText("您还没有设置昵称");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_settings: // 设置
                startActivity(new Intent(mContext, SettingsActivity.class));
                break;
            case R.id.rl_message: // 消息
                startActivity(new Intent(mContext, MessageCenterActivity.class));
                break;
            // Login and register open the same activity and differ only in login_tag, 0 or 2. Both
            // use request code 0. The refresh depends on the result code, which is checked in
            // onActivityResult.
            case R.id.tv_login: // 登录
                Intent loginIntent = new Intent(mContext, LoginRegisterActivity.class);
                loginIntent.putExtra("login_tag", 0);
                startActivityForResult(loginIntent, 0);
                break;
            case R.id.tv_register: // 注册
                Intent intent = new Intent(mContext, LoginRegisterActivity.class);
                intent.putExtra("login_tag", 2);
                startActivityForResult(intent, 0);
                break;
            case R.id.rl_like: // 收藏
                // These entries check CheckLogin.hasLogin() at click time, not the cached hasLogin
                // field. The login screen opened here is started without a result, so
                // onActivityResult does not refresh the tab for it.
                if (CheckLogin.hasLogin()) {
                    startActivity(new Intent(mContext, CollectActivity.class));
                } else {
                    Intent intentLogin = new Intent(mContext, LoginRegisterActivity.class);
                    intentLogin.putExtra("intercept", true);
                    startActivity(intentLogin);
                }
                break;
            case R.id.rl_discount: // 优惠券
                if (CheckLogin.hasLogin()) {
                    startActivity(new Intent(mContext, DiscountActivity.class));
                } else {
                    Intent intentLogin = new Intent(mContext, LoginRegisterActivity.class);
                    intentLogin.putExtra("intercept", true);
                    startActivity(intentLogin);
                }
                break;
            case R.id.rl_address: // 地址
                if (CheckLogin.hasLogin()) {
                    startActivity(new Intent(mContext, MyAddressActivity.class));
                } else {
                    Intent intentLogin = new Intent(mContext, LoginRegisterActivity.class);
                    intentLogin.putExtra("intercept", true);
                    startActivity(intentLogin);
                }
                break;
            case R.id.rl_clear_cache: // 清除缓存
                // The size is recomputed after clearing, so the label shows what remains. It is
                // blank if the calculation throws.
                DataCleanManager.clearAllCache(getContext());
                String cacheSize = "";
                try {
                    cacheSize = DataCleanManager.getTotalCacheSize(getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tv_cache_size.setText(cacheSize);
                break;
            case R.id.rl_contact_service: // 联系客服
                // Does nothing when the customer-service SDK reports it is unavailable.
                if (Unicorn.isServiceAvailable()) {
                    YSFUserInfo ysfUserInfo = new YSFUserInfo();
                    ysfUserInfo.userId = ToolUtils.getUid();

                    // Profile fields are sent as key/value objects. A null userInfo gives an empty
                    // name. Putting a null avatar value removes that key in org.json, so the entry
                    // then carries only "key".
                    JSONArray array = new JSONArray();
                    try {
                        JSONObject name = new JSONObject();
                        name.put("key", "real_name");
                        name.put("value", (userInfo == null || userInfo.nickname == null) ? "" : userInfo.nickname);
                        array.put(name);
                        JSONObject mobilePhone = new JSONObject();
                        mobilePhone.put("key", "mobile_phone");
                        mobilePhone.put("hidden", true);
                        array.put(mobilePhone);

                        JSONObject headImg = new JSONObject();
                        headImg.put("key", "avatar");
                        headImg.put("value", userInfo == null ? null : userInfo.avatar);
                        array.put(headImg);

                        JSONObject cardBean = new JSONObject();
                        cardBean.put("key", "mobile_phone");
                        cardBean.put("hidden", true);
                        array.put(cardBean);
                    } catch (JSONException e) {

                    }

                    // The SDK receives the whole array as a single JSON string.
                    ysfUserInfo.data = array.toString();
                    Unicorn.setUserInfo(ysfUserInfo);
                    ConsultSource source = new ConsultSource("", "我页面", "快吧");
                    Unicorn.openServiceActivity(getContext(), "客服", source);
                }
                break;
            case R.id.rl_about_me: // 关于我们
                // The URL and title travel as extras. The empty path argument leaves the target to
                // the Intent.
                Intent aboutIntent = new Intent(getContext(), WebViewActivity.class);
                String url = "https://www.store.example/wx.php/About/index";
                aboutIntent.putExtra("url", url);
                aboutIntent.putExtra("title", "关于我们");
                WebviewDelegate.startWebViewActivty(getContext(), "", aboutIntent);
                break;
            case R.id.iv_user_icon:
                String path = "http://test.store.example/wx.php/About/test";
                WebviewDelegate.startWebViewActivty(getContext(), path, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result codes 101 and 102 refresh the view. Any other result, including a cancel,
        // leaves it unchanged.
        if (resultCode == LoginRegisterActivity.RESULT_LOGIN || resultCode == LoginRegisterActivity.RESULT_REGISTER) {
            myHandler.sendEmptyMessage(100);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUserInfo(UpdateUserView updateUserView) {
        if (updateUserView != null) {
            initView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The no-argument Handler is created in onCreate, so it binds to the main looper. It reacts
     * only to what == 100.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                initView();
            }
        }
    }

    /**
     * Skipped when offline or logged out. In that case the badge keeps whatever state it last had.
     */
    public void getMessageCount() {
        if (ToolUtils.isNetworkConnected() && CheckLogin.hasLogin()) {
            Call<ResponseBody> call = HttpRequest.getRetrofit().getNotReadCount(ToolUtils.getToken(), ToolUtils.getUid());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // body() is null for non-2xx responses, which are ignored.
                    if (response == null || response.body() == null) {
                        return;
                    }
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        Log.v("zdxmessage", "     message count ->  " + result.toString());
                        // Only errno "0" updates the badge. An empty data field leaves it
                        // unchanged. Non-numeric data throws NumberFormatException, which is
                        // caught below. For example, 5 shows "5", 150 shows "99+", and 0 or a
                        // negative count hides the badge.
                        String code = result.optString("errno");
                        if ("0".equals(code)) {
                            if (!TextUtils.isEmpty(result.optString("data"))) {
                                int messageCount = Integer.parseInt(result.optString("data"));
                                if (messageCount > 0) {
                                    tv_message_count.setVisibility(View.VISIBLE);
                                    if (messageCount > 99) {
                                        tv_message_count.setText("99+");
                                    } else {
                                        tv_message_count.setText("" + messageCount);
                                    }
                                } else {
                                    tv_message_count.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
    }

}
