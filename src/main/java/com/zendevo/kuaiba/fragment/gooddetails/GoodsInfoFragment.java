/*
 * Shows the top info section of a goods detail screen: an image banner, title, prices, activity
 * label, freight and sales text, a three-column grid of feature items and, below a slide-up panel,
 * a child fragment with the web detail page. The host activity pushes data in through
 * getGoodsDetailModel. That method reads the activity's model, starts the feature-list request,
 * fills the text views, sets the banner pages and forwards the call to the web fragment. Opening
 * or closing the slide panel toggles the go-to-top button, locks or unlocks the activity's pager,
 * and swaps its title and tabs. The views must already exist, which happens in onCreateView,
 * before getGoodsDetailModel or onPriceUpdate are called.
 */
package com.zendevo.kuaiba.fragment.gooddetails;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import zendevo.xiaotan.com.netlib.HttpRequest;
import zendevo.xiaotan.com.widget.view.SlideDetailsLayout;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.BaseGoodsDetailActivity;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.model.CharacModel;
import com.zendevo.kuaiba.model.GoodsDetailModel;
import com.zendevo.kuaiba.model.ImagesModel;
import com.zendevo.kuaiba.model.adapter.NetworkImageHolderView;
import com.zendevo.kuaiba.model.interfaces.onGoodsDetailGet;
import com.gxz.PagerSlidingTabStrip;
import com.squareup.picasso.Picasso;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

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

public class GoodsInfoFragment extends BaseInfoFragment implements View.OnClickListener, SlideDetailsLayout.OnSlideDetailsListener, onGoodsDetailGet {
    private SlideDetailsLayout sv_switch;
    private ImageView iv_go_top;
    public ConvenientBanner vp_item_goods_img;
    private FragmentManager fragmentManager;
    public FrameLayout fl_content;
    public BaseGoodsDetailActivity activity;
    /**
     * Holds child fragments; setDetailData adds the web fragment, and initData then replaces the
     * list with a new empty one.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private Fragment nowFragment;
    private PagerSlidingTabStrip psts_tabs;
    private ScrollView sv_goods_info;
    private HeaderAndFooterWrapper mHeaderAndFooterWrapper;
    private LayoutInflater inflater;
    /**
     * Shared by reference with characModelCommonAdapter; the network callback in getCharacParam
     * clears and refills this same list.
     */
    private List<CharacModel> characModels = new ArrayList<>();
    private CommonAdapter<CharacModel> characModelCommonAdapter;
    public TextView tv_goods_title, tv_sales, tv_evaluate, tv_goods_secname,
            tv_praise, tv_freight, tv_new_price, tv_old_price, tv_activity_name, tv_comment_count, tv_good_comment;
    public RecyclerView rv_characteristic;
    private GridLayoutManager gridLayoutManager;
    public LinearLayout ll_pull_up;
    public RelativeLayout ll_params;
    /**
     * Taken from the host activity in getGoodsDetailModel; UpdateUI reads it without a null check,
     * so it must be set first.
     */
    private GoodsDetailModel goodsDetailModel;
    public GoodsInfoWebFragment goodsInfoWebFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This fragment can only attach to a BaseGoodsDetailActivity, because any other host
        // throws ClassCastException here. onStatucChanged reaches the activity's pager, title and
        // tabs through this field.
        activity = (BaseGoodsDetailActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Flips banner pages every 4000 ms while the fragment is resumed; stopTurning in onPause
        // halts it again.
        vp_item_goods_img.startTurning(4000);
    }

    @Override
    public void onPause() {
        super.onPause();
        vp_item_goods_img.stopTurning();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated with a null parent, so the XML root's layout_ attributes are not resolved
        // against the container.
        View inflate = inflater.inflate(R.layout.fragment_goods_info, null);
        // initView must run first, because initListener and initData both use the views it looks
        // up.
        initView(inflate);
        initListener();
        initData();
        return inflate;
    }

    private void initListener() {
        iv_go_top.setOnClickListener(this);
        ll_pull_up.setOnClickListener(this);
        sv_switch.setOnSlideDetailsListener(this);
        ll_params.setOnClickListener(this);
    }

    private void initView(View inflate) {
        psts_tabs = (PagerSlidingTabStrip) inflate.findViewById(R.id.psts_tabs);
        iv_go_top = (ImageView) inflate.findViewById(R.id.iv_go_top);
        sv_switch = (SlideDetailsLayout) inflate.findViewById(R.id.sv_switch);
        sv_goods_info = (ScrollView) inflate.findViewById(R.id.sv_goods_info);
        vp_item_goods_img = (ConvenientBanner) inflate.findViewById(R.id.vp_item_goods_img);
        fl_content = (FrameLayout) inflate.findViewById(R.id.fl_content);
        rv_characteristic = (RecyclerView) inflate.findViewById(R.id.rv_characteristic);
        // Three feature items per row.
        gridLayoutManager = new GridLayoutManager(getContext(), 3);
        rv_characteristic.setLayoutManager(gridLayoutManager);
        ll_pull_up = (LinearLayout) inflate.findViewById(R.id.ll_pull_up);
        tv_goods_title = (TextView) inflate.findViewById(R.id.tv_goods_title);
        tv_goods_secname = (TextView) inflate.findViewById(R.id.tv_goods_secname);
        tv_sales = (TextView) inflate.findViewById(R.id.tv_sales);
        tv_evaluate = (TextView) inflate.findViewById(R.id.tv_evaluate);
        tv_praise = (TextView) inflate.findViewById(R.id.tv_praise);
        ll_params = (RelativeLayout) inflate.findViewById(R.id.ll_params);
        tv_freight = (TextView) inflate.findViewById(R.id.tv_freight);
        tv_activity_name = (TextView) inflate.findViewById(R.id.tv_activity_name);
        tv_new_price = (TextView) inflate.findViewById(R.id.tv_new_price);
        tv_old_price = (TextView) inflate.findViewById(R.id.tv_old_price);
        // Runs after fl_content has been looked up, because it places the web fragment into that
        // container.
        setDetailData();
        tv_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//设置中划线
        iv_go_top.setVisibility(View.GONE);

        // First drawable marks the unselected pages, second the selected page.
        vp_item_goods_img.setPageIndicator(new int[]{R.drawable.shape_item_index_white, R.drawable.shape_item_index_red});
        vp_item_goods_img.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
    }

    private void initData() {
        fragmentList = new ArrayList<>();
        // Each row shows the feature name and loads its icon URL through Picasso asynchronously.
        characModelCommonAdapter = new CommonAdapter<CharacModel>(getContext(), R.layout.charac_item_layout, characModels) {

            @Override
            protected void convert(ViewHolder holder, CharacModel s, int position) {
                TextView tv_charac = holder.getView(R.id.tv_charac);
                tv_charac.setText(s.name);
                ImageView iv_charac = holder.getView(R.id.iv_charac);
                Picasso.with(getContext()).load(s.icon).into(iv_charac);
            }
        };

        // The RecyclerView holds the wrapper, not the inner adapter, so change notifications go
        // through mHeaderAndFooterWrapper.
        mHeaderAndFooterWrapper = new HeaderAndFooterWrapper(characModelCommonAdapter);
        rv_characteristic.setAdapter(mHeaderAndFooterWrapper);
    }

    public void setDetailData() {
        // Creates a new web fragment on each call; getGoodsDetailModel forwards to it through this
        // field.
        goodsInfoWebFragment = new GoodsInfoWebFragment();

        fragmentList.add(goodsInfoWebFragment);
        nowFragment = goodsInfoWebFragment;
        fragmentManager = getChildFragmentManager();
        // The transaction is only queued here, so the child's WebView is not created yet when this
        // returns; commitAllowingStateLoss also lets it run after state has been saved.
        fragmentManager.beginTransaction().replace(R.id.fl_content, nowFragment).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_go_top:
                // Scrolls the info section back to the top and closes the detail panel, which
                // fires onStatucChanged with a non-OPEN status.
                sv_goods_info.smoothScrollTo(0, 0);
                sv_switch.smoothClose(true);
                break;
            case R.id.ll_pull_up:
                sv_switch.smoothOpen(true);
                break;
            case R.id.ll_params:
                // Only NormalGoodsDetailActivity has a parameter window; under any other host the
                // tap does nothing.
                FragmentActivity activity = getActivity();
                if (activity instanceof NormalGoodsDetailActivity) {
                    NormalGoodsDetailActivity goodsDetailActivity = (NormalGoodsDetailActivity) activity;
                    goodsDetailActivity.showParamWindow();
                }
                break;
        }
    }

    public void setLoopView(List<ImagesModel> images) {
        // With zero or one image, looping and the indicator dots are turned off; a null list or
        // two or more images take the else branch and get the dots.
        if (images != null && images.size() <= 1) {
            vp_item_goods_img.setCanLoop(false);
            vp_item_goods_img.setPageIndicator(null);
        } else {
            vp_item_goods_img.setPageIndicator(new int[]{R.drawable.shape_item_index_white, R.drawable.shape_item_index_red});
            vp_item_goods_img.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
        }

        // Each banner page is drawn by a new NetworkImageHolderView.
        vp_item_goods_img.setPages(new CBViewHolderCreator() {
            @Override
            public Object createHolder() {

                return new NetworkImageHolderView();
            }
        }, images);
    }

    @Override
    public void onStatucChanged(SlideDetailsLayout.Status status) {
        // OPEN means the web detail panel is showing: the go-to-top button appears, the host pager
        // stops swiping between tabs, and the title replaces the tab strip. Any other status
        // reverses all three.
        if (status == SlideDetailsLayout.Status.OPEN) {
            iv_go_top.setVisibility(View.VISIBLE);
            activity.vp_content.setNoScroll(true);
            activity.tv_title.setVisibility(View.VISIBLE);
            activity.psts_tabs.setVisibility(View.GONE);
        } else {
            iv_go_top.setVisibility(View.GONE);
            activity.vp_content.setNoScroll(false);
            activity.tv_title.setVisibility(View.GONE);
            activity.psts_tabs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据 优惠价格 设置显示
     * 公共块 区域
     *
     * @param price_system
     */
    private void updatePrice(GoodsDetailModel.price_system price_system) {
        // Quietly returns when the views are not bound yet or no price data came with the update.
        if (tv_new_price == null || tv_old_price == null || price_system == null){
            return;
        }
        // is_crossed "1" shows a struck-through original price. For example, price 59 and
        // crossed_price 79 show "¥59" with "¥79" crossed out; any other value shows only "¥59".
        if (price_system != null && price_system.is_crossed.equals("1")) {
            // 有 优惠价格
            tv_new_price.setText("¥" + price_system.price);
            tv_old_price.setVisibility(View.VISIBLE);
            tv_old_price.setText("¥" + price_system.crossed_price);
        } else {
            // 没有 优惠价格
            tv_new_price.setText("¥" + price_system.price);
            tv_old_price.setVisibility(View.GONE);
        }
    }

    private void UpdateUI() {
        tv_goods_title.setText(goodsDetailModel.name);
        tv_goods_secname.setText(goodsDetailModel.sec_name);

        updatePrice(goodsDetailModel.price_system);

        // The activity label shows only when has_activity is "1" and the activity has a non-empty
        // name.
        if (goodsDetailModel.has_activity.equals("1") && goodsDetailModel.activity != null && !TextUtils.isEmpty(goodsDetailModel.activity.name)) {
            tv_activity_name.setVisibility(View.VISIBLE);
            tv_activity_name.setText(goodsDetailModel.activity.name);
        } else {
            tv_activity_name.setVisibility(View.GONE);
        }
        // The params row is hidden when the list is null or empty, so its tap handler only fires
        // when there are parameters to show.
        if (goodsDetailModel != null && goodsDetailModel.product_params != null && goodsDetailModel.product_params.size() != 0) {
            ll_params.setVisibility(View.VISIBLE);
        } else {
            ll_params.setVisibility(View.GONE);
        }

        float delivery;
        // A null or empty delivery string counts as 0, meaning free shipping; a non-numeric string
        // makes parseFloat throw.
        if (!TextUtils.isEmpty(goodsDetailModel.delivery)) {
            delivery = Float.parseFloat(goodsDetailModel.delivery);
        } else {
            delivery = 0;
        }
        // Example: delivery "10" with deliver ["99"] gives "运费： 10元    满99元免运费"; delivery "0"
        // gives just "免运费", and the threshold text is dropped.
        String freeFee = delivery == 0 ? "免运费" : "运费： " + goodsDetailModel.delivery + "元";
        String freeThresholdText = "";
        // Only the first entry of deliver is used as the free-shipping threshold, and only when it
        // parses to zero or more.
        if (goodsDetailModel.deliver != null && goodsDetailModel.deliver.size() > 0 && Float.parseFloat(goodsDetailModel.deliver.get(0)) >= 0) {
            freeThresholdText = "    满" + goodsDetailModel.deliver.get(0) + "元免运费";
        }
        if (delivery != 0) {
            freeFee = freeFee + freeThresholdText;
        }

        tv_freight.setText(freeFee);
        tv_sales.setText("销量：" + goodsDetailModel.sales_number);
        tv_praise.setText("好评率：" + goodsDetailModel.praise + "%");
        tv_evaluate.setText("评价：" + goodsDetailModel.avg_score + "分");
    }

    @Override
    public void getGoodsDetailModel() {
        // Only a BaseGoodsDetailActivity host supplies the model; under any other host nothing is
        // updated.
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseGoodsDetailActivity) {
            BaseGoodsDetailActivity goodsDetailActivity = (BaseGoodsDetailActivity) activity;
            goodsDetailModel = goodsDetailActivity.getGoodsDetailModel();
            // The feature request is asynchronous, so the grid fills in later, after the text
            // fields below are already set.
            getCharacParam();
            UpdateUI();
            setLoopView(goodsDetailModel.images);// 建议 放在ui创建好之后 再 去吧iamgemodel 设置
            // Forwarding lets the web fragment build its URL and load its page.
            if (goodsInfoWebFragment != null) {
                goodsInfoWebFragment.getGoodsDetailModel();
            }
        }
    }

    @Override
    public void onPriceUpdate(GoodsDetailModel.price_system price_system) {
        // Price changes from the host reuse updatePrice's guards, so a call made before the views
        // exist is ignored.
        updatePrice(price_system);
    }

    private void getCharacParam() {
        // Retrofit delivers this callback on Android's main thread, which lets it notify the
        // adapter directly.
        HttpRequest.getRetrofit().getCharacteristic().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        final JSONObject object = new JSONObject(response.body().string());
                        Log.v("zdxde", "  特色 " + object.toString());
                        // Only errno "0" replaces the list; any other response leaves the grid as
                        // it was.
                        if (object.optString("errno").equals("0")) {
                            JSONArray array = object.optJSONArray("data");
                            // Clearing before refilling keeps repeated calls from duplicating
                            // items; a missing or empty data array leaves the grid empty.
                            characModels.clear();
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject innerObject = (JSONObject) array.get(i);

                                    characModels.add(new CharacModel(innerObject));
                                }
                            }
                            mHeaderAndFooterWrapper.notifyDataSetChanged();
                        }
                    } catch (IOException e) {

                    } catch (JSONException e) {

                    }
                }
            }

            // A failed request leaves the feature grid unchanged; read and parse errors above are
            // likewise ignored.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

}
