/*
 * Builds a product screen in a fixed order: it binds the views, lets the subclass set goodID and
 * the first tab, wires the three tabs into the pager, lets the subclass fill the bottom bar, then
 * starts two independent requests, the share logo and the subclass's model load. The share fields
 * are filled from two sides, the logo by getShareInfo and the text and title by initShareInfo, and
 * showShare opens the dialog only once all three are set. Tapping the empty notice calls initData
 * again.
 */
package com.zendevo.kuaiba.acitity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;
import zendevo.xiaotan.com.widget.view.NoScrollViewPager;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.dialog.ShareDialog;
import com.zendevo.kuaiba.fragment.gooddetails.GoodsCommentFragment;
import com.zendevo.kuaiba.fragment.gooddetails.GoodsDetailFragment;
import com.zendevo.kuaiba.model.GoodsDetailModel;
import com.zendevo.kuaiba.model.adapter.ItemTitlePagerAdapter;
import com.zendevo.kuaiba.wxapi.WXPayDelegate;
import com.gxz.PagerSlidingTabStrip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Template of the product screens: a title bar with back and share, the tabs 商品/详情/评价 over a
 * pager, and a bottom bar that the subclass fills. The subclass reads its id, builds the first tab,
 * the bottom bar, and loads the model; the three tabs read the model back through
 * getGoodsDetailModel.
 */
public abstract class BaseGoodsDetailActivity extends BaseActivity {

    public PagerSlidingTabStrip psts_tabs;
    public NoScrollViewPager vp_content;
    public TextView tv_title;
    public LinearLayout ll_bottom;
    public LinearLayout ll_empty;
    private LinearLayout ll_back;
    private TextView tv_share;
    private ShareDialog shareDialog;
    /**
     * The pages in pager order; its indexes match the title array given to the adapter, so index 0
     * is 商品, 1 is 详情 and 2 is 评价.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    public Fragment goodsInfoFragment;
    public GoodsDetailFragment goodsDetailFragment;
    public GoodsCommentFragment goodsCommentFragment;
    /**
     * Set to this in onCreate before any hook runs; the click listeners and the share thread use
     * it.
     */
    public Context context;
    /**
     * Set by the subclass in initID and put into the share link as its gid parameter.
     */
    public String goodID;
    /**
     * Holds either a non-empty logo from initShareInfo or the one from getShareInfo, which only
     * writes while this is still empty, so a logo given by the subclass wins whichever reply
     * arrives first.
     */
    private String weixin_share_logo;
    private String weixin_share_info;
    private String weixin_share_title;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_goods_detail_activity);
        this.context = this;
        // Runs before the hooks, since initBottomView fills ll_bottom and the replies to initData
        // show or hide the views bound here.
        initView();
        initID();
        // goodsInfoFragment must be assigned here, because the next lines put it into the pager as
        // the first page.
        initInfoFragment();
        goodsDetailFragment = new GoodsDetailFragment();
        goodsCommentFragment = new GoodsCommentFragment();
        fragmentList.add(goodsInfoFragment);
        fragmentList.add(goodsDetailFragment);
        fragmentList.add(goodsCommentFragment);
        vp_content.setAdapter(new ItemTitlePagerAdapter(getSupportFragmentManager(), fragmentList, new String[]{"商品", "详情", "评价"}));
        //三个界面都不销毁
        vp_content.setOffscreenPageLimit(3);
        // Bound only after the adapter is set, so the strip can read the three titles.
        psts_tabs.setViewPager(vp_content);
        initBottomView();
        // The logo request and the model load run in parallel, and their replies may arrive in
        // either order.
        getShareInfo();
        initData();
    }

    private void initView() {
        psts_tabs = (PagerSlidingTabStrip) findViewById(R.id.psts_tabs);
        vp_content = (NoScrollViewPager) findViewById(R.id.vp_content);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        tv_share = (TextView) findViewById(R.id.tv_share);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a WeChat client the tap does nothing.
                if (WXPayDelegate.isWXAppInstalled(context)) {
                    showShare();
                }
            }
        });
        ll_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });
    }

    /**
     * Reads the goods id from the intent into goodID.
     */
    public abstract void initID();

    /**
     * Assigns goodsInfoFragment, the first tab.
     */
    public abstract void initInfoFragment();

    /**
     * Fills ll_bottom.
     */
    public abstract void initBottomView();

    public abstract String getID();

    /**
     * Loads the model and tells the three tabs.
     */
    public abstract void initData();

    public abstract GoodsDetailModel getGoodsDetailModel();

    /**
     * Share text and title come from the loaded model; the logo comes from getShareInfo unless a
     * non-empty one is given here.
     */
    public void initShareInfo(String info, String title, String logo) {
        weixin_share_info = info;
        weixin_share_title = title;
        // An empty logo keeps the fetched one; for example initShareInfo(text, title, "") after a
        // successful getShareInfo leaves the server logo in place.
        if (!TextUtils.isEmpty(logo)) {
            weixin_share_logo = logo;
        }
    }

    /*
     * 显示分享框
     * */
    private void showShare() {
        // Created on first use and then reused, so the listener is attached only once.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this, new ShareDialog.OnShareListener() {
                @Override
                public void onShare(int type) {
                    share(type);
                }
            });
        }
        // A second tap while the dialog is open does nothing.
        if (shareDialog.isShowing()) {
            return;
        }
        // Until the subclass has called initShareInfo and a logo has been set, at least one field
        // is empty and the tap only shows a toast.
        if (TextUtils.isEmpty(weixin_share_logo) || TextUtils.isEmpty(weixin_share_info) || TextUtils.isEmpty(weixin_share_title)) {
            ToolUtils.toast("获取分享信息失败");
            return;
        }
        shareDialog.show();
    }

    private void share(final int type) {
        // weShare downloads the logo, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // type is the value the dialog passed to onShare; the link carries goodID as its
                // gid parameter.
                WXPayDelegate.weShare(context, weixin_share_logo, weixin_share_info, weixin_share_title, "https://www.shop.example/wx.php/Good/detail?gid=" + goodID, type);
            }
        }).start();
    }

    /**
     * Fetches only the share logo. Offline or on failure it stays empty and sharing toasts an
     * error.
     */
    private void getShareInfo() {
        // Offline, no request is made and none is retried, so sharing stays unavailable unless the
        // subclass supplies a logo.
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().getShareInfo().enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response != null && response.body() != null) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Log.v("zdxshare", "   分享信息 " + jsonObject.toString());
                            if (jsonObject.optString("errno").equals("0")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                // The server logo is used only if initShareInfo has not already
                                // set one.
                                if (data != null && TextUtils.isEmpty(weixin_share_logo)) {
                                    weixin_share_logo = data.optString("weixin_share_logo");
                                }
                            }
                        }
                    } catch (JSONException e) {
                    } catch (IOException e) {
                    }
                }

                // A network failure leaves the logo as it was and shows no message, as does an
                // unreadable or malformed body above.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }
}
