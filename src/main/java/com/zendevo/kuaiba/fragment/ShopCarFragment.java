/*
 * Shows the shopping cart tab. It loads the user's cart rows and a grid of recommended goods over
 * the network, lets the user select rows and change counts, and sends the selected rows to the
 * server to prepare an order. Replies from getCartInfo and changeGoodCount both go through
 * parseJSon, which rebuilds cartModelList, restores earlier selections by id from checkList,
 * switches between the empty and non-empty views, and then calls updateTotalPrice.
 * updateTotalPrice recomputes the selected total, the select-all box and checkList, then posts a
 * CartCountEvent on EventBus. The outer CustomScrollView and the two inner lists hand scrolling to
 * each other, based on on-screen positions and scroll-idle states.
 */
package com.zendevo.kuaiba.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.ConfirmOrderActivity;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.model.CartCountEvent;
import com.zendevo.kuaiba.model.CartModel;
import com.zendevo.kuaiba.model.GoodModel;
import com.zendevo.kuaiba.model.UpdateCartEvent;
import com.zendevo.kuaiba.widget.CustomScrollView;
import com.zendevo.kuaiba.widget.ScrollViewListener;
import com.zendevo.kuaiba.widget.lrecycler.GridItemDecoration;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.RecommendAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SwipeMenuAdapter;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;
import com.zendevo.kuaiba.widget.lrecycler.view.ArrowRefreshHeader;
import com.zendevo.kuaiba.widget.lrecycler.view.CartEmptyHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * 类描述：购物车
 */

public class ShopCarFragment extends Fragment implements View.OnTouchListener {

    private RelativeLayout rl_bottom;//底部的结算栏目

    private RelativeLayout rl_cart;//头部的栏目的容器

    private CheckBox cb_check_all;//全选

    private TextView tv_title, tv_buy;

    private LinearLayout ll_empty;//空程序视图

    private RelativeLayout rl_bottom_left;//全选点击区域

    private ImageView iv_message;//上方消息的icon

    private LRecyclerView rv_recommend, rv_cart;//商品推荐和购物车

    /**
     * Wraps recommendAdapter so that header views can be added. It holds commonHeader as a header,
     * and it is the adapter the recommend list's layout manager actually sees.
     */
    private LRecyclerViewAdapter mLRecyclerViewAdapter = null;

    private RecommendAdapter recommendAdapter = null;

    private ArrowRefreshHeader arrowRefreshHeader;
    private ArrowRefreshHeader cartRefreshHeader;

    private GridLayoutManager gridLayoutManager;

    /**
     * Header placed at the top of the recommend list. parseJSon shows it when the cart is empty
     * and hides it otherwise.
     */
    private CartEmptyHeader commonHeader;

    //选中商品的id
    private List<String> checkList = new ArrayList<>();

    /**
     * This field shares its name with its class. Inside this class, expressions such as
     * CustomScrollView.setAllowChildViewScroll therefore resolve to this field, not to a static
     * call.
     */
    private CustomScrollView CustomScrollView;

    /**
     * Receives cartModelList in initCartList and again on each parseJSon. The buy button reads its
     * rows to find the selection.
     */
    private SwipeMenuAdapter cartDataAdapter = null;

    /**
     * Rebuilt in place by parseJSon through clear-then-add. Each row's isSelect flag is the
     * selection state that updateTotalPrice and the select-all box work from.
     */
    private List<CartModel> cartModelList = new ArrayList<>();

    private LRecyclerViewAdapter cartRecyclerViewAdapter = null;

    private TextView tv_all, tv_all_price, tv_yunfei;

    /**
     * Guards getRecommendData so only one recommendation request runs at a time. Every callback
     * path, and the offline path, resets it.
     */
    private boolean isBusy = false;

    /**
     * Set by onItemChecked just before updateTotalPrice unchecks the select-all box. It tells that
     * box's listener to skip its loop over every row once; the listener then clears it.
     */
    private boolean isAutoCheck = false;

    /**
     * True while an editCartCounts request is pending. changeGoodCount drops any further count
     * change until the reply or failure arrives.
     */
    private boolean isChangeCount = false;

    /**
     * Sum of the counts of the selected rows, recomputed by updateTotalPrice and sent in each
     * CartCountEvent. It stays 0 when the cart is empty.
     */
    private int totalCount = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy, so updateCart receives UpdateCartEvent between
        // creation and destruction of the fragment.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_shopcar, container, false);

        rv_cart = view.findViewById(R.id.rv_cart);
        rl_bottom = view.findViewById(R.id.rl_bottom);
        rl_cart = view.findViewById(R.id.rl_cart);
        cb_check_all = view.findViewById(R.id.cb_check_all);
        tv_all = view.findViewById(R.id.tv_all);
        tv_all_price = view.findViewById(R.id.tv_all_price);
        tv_yunfei = view.findViewById(R.id.tv_yunfei);
        tv_title = view.findViewById(R.id.tv_title);
        iv_message = view.findViewById(R.id.iv_message);
        ll_empty = view.findViewById(R.id.ll_empty);
        tv_buy = view.findViewById(R.id.tv_buy);
        rl_bottom_left = view.findViewById(R.id.rl_bottom_left);
        CustomScrollView = view.findViewById(R.id.CustomScrollView);
        // The fragment itself is the touch listener. onTouch turns child scrolling off on press
        // and back on at release.
        CustomScrollView.setOnTouchListener(this);
        rl_bottom_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tv_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ToolUtils.isNetworkConnected()) {
                    // An empty cart makes the tap do nothing, with no toast.
                    if (cartDataAdapter.getDataList() != null
                            && cartDataAdapter.getDataList().size() != 0) {

                        // This local list shadows the field and collects only the rows whose
                        // isSelect is set.
                        List<CartModel> cartModelList = new ArrayList<CartModel>();
                        for (int i = 0; i < cartDataAdapter.getDataList().size(); i++) {
                            if (cartDataAdapter.getDataList().get(i).isSelect) {
                                cartModelList.add(cartDataAdapter.getDataList().get(i));
                            }
                        }
                        // With rows present but none selected, the user gets a toast and no
                        // request is sent.
                        if (cartModelList == null || cartModelList.size() == 0) {
                            ToolUtils.toast("您还未选中任何商品哟");
                            return;
                        }

                        // The server gets cart row ids in list order. For example, selected rows
                        // with ids "7" and "9" become cart_id {"7","9"}.
                        String[] cart_id = new String[cartModelList.size()];
                        for (int i = 0; i < cart_id.length; i++) {
                            cart_id[i] = cartModelList.get(i).id;
                        }

                        HttpRequest.getRetrofit().prepareOrderByCart("android",
                                ToolUtils.getToken(), ToolUtils.getUid(), cart_id).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // Retrofit returns a null body for a non-success HTTP reply, so
                                // that case ends here with no message.
                                if (response != null && response.body() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        Log.v("zdxorder", "  order cart ->" + jsonObject.toString());
                                        // On errno "0", the data string is passed as the order_id
                                        // extra, with pre_order set to true, to the confirm-order
                                        // screen.
                                        if (jsonObject.optString("errno").equals("0")) {
                                            // The user may have left the cart before the reply came.
                                            if (getContext() == null) {
                                                return;
                                            }
                                            Intent intent = new Intent(getContext(), ConfirmOrderActivity.class);
                                            intent.putExtra("order_id", jsonObject.optString("data"));
                                            intent.putExtra("pre_order", true);
                                            getContext().startActivity(intent);
                                        } else {
                                            // For any other errno, errdesc is shown only when it
                                            // is non-empty; otherwise the failure is silent.
                                            if (!TextUtils.isEmpty(jsonObject.optString("errdesc"))) {
                                                ToolUtils.toast(jsonObject.optString("errdesc"));
                                            }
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
                } else {
                    ToolUtils.toastNetError();
                }
            }
        });

        // Pushes the select-all state onto every row when the user changes the box.
        cb_check_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a user-driven change (isAutoCheck false) with a non-empty cart touches the
                // rows. For example, checking the box with three rows marks all three selected and
                // redraws the list.
                if (!isAutoCheck && cartModelList != null && cartModelList.size() > 0) {
                    for (int i = 0; i < cartModelList.size(); i++) {
                        CartModel model = cartModelList.get(i);
                        model.isSelect = isChecked;
                        cartModelList.set(i, model);
                    }
                    cartDataAdapter.setDataList(cartModelList);
                    cartRecyclerViewAdapter.notifyDataSetChanged();
                }
                // Cleared on every call, so one setting of isAutoCheck suppresses exactly one
                // loop.
                isAutoCheck = false;
                // updateTotalPrice calls setChecked with a state derived from the rows. That fires
                // this listener again only when the state actually changes.
                updateTotalPrice();
            }
        });
        //初始化设置页面的内容
        initCartRecommend(view);
        initCartList();
        // Runs after both lists are built, because the offline recommend path touches rv_recommend
        // straight away and the cart reply uses cartDataAdapter and commonHeader.
        updateData();

        // Both lists are linked to the outer scroll view. They start with
        // setNotAllowParentScroll(false), and the outer view starts with child scrolling off; the
        // listeners below flip these flags.
        rv_cart.setScrollView(CustomScrollView);
        rv_recommend.setScrollView(CustomScrollView);

        rv_recommend.setNotAllowParentScroll(false);
        rv_cart.setNotAllowParentScroll(false);

        CustomScrollView.setAllowChildViewScroll(false);

        // When the cart list stops with its last item visible, both flags are reset so the outer
        // view takes over scrolling again.
        rv_cart.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    Log.v("zdxlll","  订单 ");
                    if (layoutManager instanceof LinearLayoutManager) {

                        // The position is compared against the wrapping adapter's item count. With
                        // five items, for example, the last visible position must be 4.
                        int lastItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                        Log.v("zdxlll","  订单 最后一项 "+lastItemPosition+"   count ->  "+(cartRecyclerViewAdapter.getItemCount() - 1));
                        if (cartRecyclerViewAdapter != null &&
                                lastItemPosition == (cartRecyclerViewAdapter.getItemCount() - 1)) {
                            rv_cart.setNotAllowParentScroll(false);
                            CustomScrollView.setAllowChildViewScroll(false);
                        }
                    }
                }
            }
        });


        // When the recommend list stops with its first item visible, scrolling goes back to the
        // outer view.
        rv_recommend.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    Log.v("zdxlll","  推荐 ");
                    if (layoutManager instanceof LinearLayoutManager) {

                        int firstItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        Log.v("zdxlll","  推荐 第一项 "+firstItemPosition);
                        if (firstItemPosition == 0) {
                            rv_recommend.setNotAllowParentScroll(false);
                            CustomScrollView.setAllowChildViewScroll(false);
                            // Asks the outer view's ancestors not to intercept the touches that
                            // follow.
                            CustomScrollView.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
            }
        });
        // On each outer scroll, compares the on-screen top of each inner list with the scroll
        // view's own top.
        CustomScrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY) {

                int[] recommendLocation = new int[2];
                rv_recommend.getLocationOnScreen(recommendLocation);

                int[] location = new int[2];
                CustomScrollView.getLocationOnScreen(location);

                // Uses exact pixel equality. For example, a scroll view top at y=200 and a
                // recommend top at y=200 hand scrolling to the recommend list. This check runs
                // before the cart check, so the recommend list wins if both match.
                if (recommendLocation[1] == location[1]) {//推荐列表顶部到达滚动视图顶部
                    rv_recommend.setNotAllowParentScroll(true);
                    CustomScrollView.setAllowChildViewScroll(true);
                    return;
                }

                int[] cartLocation = new int[2];
                rv_cart.getLocationOnScreen(cartLocation);

                Log.v("zdxlll", "  scroll location->  " + location[1] + "   l1 -> " + cartLocation[1] + "    l2->  " + recommendLocation[1]);
                if (cartLocation[1] == location[1]) {//购物车列表顶部到达滚动视图顶部
                    CustomScrollView.setAllowChildViewScroll(true);
                    rv_cart.setNotAllowParentScroll(true);
                    return;
                }
                // Neither list is aligned with the top, so the outer view keeps scrolling and the
                // children stay locked.
                CustomScrollView.setAllowChildViewScroll(false);
            }
        });
        return view;
    }

    ;

    /**
     * Reloads the cart and a fresh set of recommendations. The true argument replaces the old
     * recommendations instead of appending to them.
     */
    public void updateData() {
        getCartInfo();
        getRecommendData(true);
    }

    ;

    //初始化购物车智能推荐
    private void initCartRecommend(View view) {
        rv_recommend = view.findViewById(R.id.rv_recommend);
        // The recommendations form a two-column grid.
        gridLayoutManager = new GridLayoutManager(getContext(), 2);
        rv_recommend.setLayoutManager(gridLayoutManager);
        recommendAdapter = new RecommendAdapter(getContext(), true);
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(recommendAdapter);
        rv_recommend.setAdapter(mLRecyclerViewAdapter);


        //setHeaderView
        arrowRefreshHeader = new ArrowRefreshHeader(getContext(), new ArrowRefreshHeader.onLoadingVisible() {
            @Override
            public void onVisibility(int visibility) {

            }
        });
        // Pull-to-refresh is off, but the header is still attached because getRecommendData calls
        // arrowRefreshHeader.refreshComplete after every reply.
        rv_recommend.setPullRefreshEnabled(false);
        rv_recommend.setRefreshHeader(arrowRefreshHeader);
        rv_recommend.setHeaderViewColor(R.color.main_color, R.color.addShopping_bg, android.R.color.white);
        rv_recommend.setFooterViewColor(R.color.main_color, R.color.addShopping_bg, android.R.color.white);

        rv_recommend.setFooterViewHint("拼命加载中", "没有更多内容了", "网络不给力啊，点击再试一次吧");


        GridItemDecoration divider = new GridItemDecoration.Builder(getContext())
                .setHorizontal(R.dimen.default_divider_padding)
                .setVertical(R.dimen.default_divider_padding)
                .setColorResource(R.color.gray)
                .build();

        rv_recommend.addItemDecoration(divider);
        rv_recommend.setHasFixedSize(true);
        // The empty-cart header becomes the first item of the recommend list, so the empty state
        // and the recommendations scroll together.
        commonHeader = new CartEmptyHeader(getContext());
        mLRecyclerViewAdapter.addHeaderView(commonHeader);

        mLRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // The click position is used directly as an index into recommendAdapter's data,
                // and the goods id is passed as the goods extra.
                GoodModel model = recommendAdapter.getDataList().get(pos);
                Intent intent = new Intent(getActivity(), NormalGoodsDetailActivity.class);
                intent.putExtra("goods", model.id);
                startActivity(intent);
            }

        });
        // Load-more is off, so recommendations arrive only through getRecommendData.
        rv_recommend.setLoadMoreEnabled(false);
        rv_recommend.setAdapter(mLRecyclerViewAdapter);
    }

    private void initCartList() {
        // Count changes from a row are forwarded to the server, and checkbox changes recompute
        // totals.
        cartDataAdapter = new SwipeMenuAdapter(getContext(), new SwipeMenuAdapter.IChangeCartCount() {
            @Override
            public void changeCount(String cart_id, String change) {
                changeGoodCount(cart_id, change);
            }

            @Override
            public void onItemChecked(int pos, boolean isChecked) {
                if (isChecked == false && cb_check_all.isChecked()) {
                    // Unchecking one row while select-all is checked sets isAutoCheck before
                    // updateTotalPrice clears the box. The box's listener then sees the flag and
                    // skips its loop, so the other rows keep their selection.
                    isAutoCheck = true;
                }
                updateTotalPrice();
            }
        });
        // The adapter gets the field list, which parseJSon later clears and refills.
        cartDataAdapter.setDataList(cartModelList);

        cartDataAdapter.setOnDelListener(new SwipeMenuAdapter.onSwipeListener() {
            @Override
            public void onDel(int pos) {

            }

            @Override
            public void onTop(int pos) {

            }
        });
        // The cart scroll listener's last-item check relies on this being a LinearLayoutManager.
        rv_cart.setLayoutManager(new LinearLayoutManager(getContext()));
        cartRecyclerViewAdapter = new LRecyclerViewAdapter(cartDataAdapter);
        rv_cart.setPullRefreshEnabled(false);
        cartRefreshHeader = new ArrowRefreshHeader(getContext(), new ArrowRefreshHeader.onLoadingVisible() {
            @Override
            public void onVisibility(int visibility) {

            }
        });
        rv_cart.setRefreshHeader(cartRefreshHeader);
        rv_cart.setAdapter(cartRecyclerViewAdapter);
    }
    ;

    /**
     * Sends a count change for one cart row, with change passed to the server as given. The server
     * reply is then treated as a full cart and redrawn.
     */
    private void changeGoodCount(String cart_id, String change) {
        //请求未返回时不再重复提交
        if (isChangeCount) {
            return;
        } else {
            // The busy flag is set only after the network check passes, so going offline never
            // leaves it stuck.
            if (ToolUtils.isNetworkConnected()) {
                isChangeCount = true;
                HttpRequest.getRetrofit().editCartCounts(cart_id, change, ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new
                                                                                                                                    Callback<ResponseBody>() {
                                                                                                                                        @Override
                                                                                                                                        public void onResponse
                                                                                                                                                (Call<ResponseBody> call, Response<ResponseBody> response) {
                                                                                                                                            if (response !=
                                                                                                                                                    null && response.body() != null) {
                                                                                                                                                try {
                                                                                                                                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                                                                                                                                    // parseJSon rebuilds the whole cart from the reply
                                                                                                                                                    // only when errno is "0"; any other errno leaves the
                                                                                                                                                    // list as it was.
                                                                                                                                                    parseJSon(jsonObject);
                                                                                                                                                } catch (JSONException e) {
                                                                                                                                                    e.printStackTrace();
                                                                                                                                                } catch (IOException e) {
                                                                                                                                                    e.printStackTrace();
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                            // Cleared after a parse or a parse error, so the
                                                                                                                                            // next change is accepted.
                                                                                                                                            isChangeCount = false;
                                                                                                                                        }

                                                                                                                                        @Override
                                                                                                                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                                                                                                            isChangeCount = false;

                                                                                                                                        }
                                                                                                                                    });
            } else {
                // No request was made, so the flag stays false and only the network toast is
                // shown.
                isChangeCount = false;
                ToolUtils.toastNetError();
            }
        }
    }
    ;

    /**
     * Fetches the full cart. When offline, only a toast is shown and the current list stays.
     */
    private void getCartInfo() {
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().getCartInfo(ToolUtils.getToken(), ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.v("zdxcart", " 购物车信息   111111chenggon ");
                    if (response != null && response.body() != null) {
                        try {

                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Log.v("zdxcart", " 购物车信息   " + jsonObject.toString());
                            parseJSon(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.v("zdxcart", " 购物车信息   2222 shibai ");
                    // Ends any pending refresh state with zero items and leaves the shown rows
                    // unchanged.
                    rv_cart.refreshComplete(0);
                }
            });
        } else {
            ToolUtils.toastNetError();
        }
    }


    /**
     * Rebuilds the cart from a server reply. A non-"0" errno leaves the list, the views and the
     * totals untouched.
     */
    private void parseJSon(JSONObject jsonObject) {
        if (jsonObject.optString("errno").equals("0")) {
            // The list is cleared before filling, so rows missing from the reply disappear.
            cartModelList.clear();
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    CartModel model = new CartModel(jsonArray.optJSONObject(i));

                    // While select-all is on, every row in the reply is selected, including rows
                    // new since the last load.
                    if (cb_check_all.isChecked()) {
                        model.isSelect = true;
                    } else {
                        // Otherwise, selection is restored by id from checkList, which
                        // updateTotalPrice filled on its last run. For example, checkList ["3"]
                        // with reply rows 3 and 5 selects only row 3.
                        if (checkList != null && checkList.size() > 0) {
                            for (int j = 0; j < checkList.size(); j++) {
                                if (checkList.get(j).equals(model.id)) {//根据id判断
                                    Log.v("zdx666", "  666  " + model.id);
                                    model.isSelect = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (model != null) {
                        cartModelList.add(model);
                    }
                }
            }

            // A non-empty cart shows the list and the bottom bar and hides the empty header; an
            // empty cart does the reverse.
            if (cartModelList != null && cartModelList.size() > 0) {//购物车有商品

                rl_bottom.setVisibility(View.VISIBLE);
                commonHeader.setEmptyHeaderVisibility(View.GONE);
                rv_cart.setVisibility(View.VISIBLE);
            } else {//购物车空态
                rl_bottom.setVisibility(View.GONE);
                commonHeader.setEmptyHeaderVisibility(View.VISIBLE);
                rv_cart.setVisibility(View.GONE);
            }

            // Data is set and redrawn before updateTotalPrice, which then refills checkList from
            // the new rows for the next parse.
            cartDataAdapter.setDataList(cartModelList);
            rv_cart.refreshComplete(cartModelList.size());
            cartRecyclerViewAdapter.notifyDataSetChanged();
            updateTotalPrice();
        }
    }

    /**
     * Loads recommended goods. isFresh true replaces the current items; false appends to them.
     */
    private void getRecommendData(final boolean isFresh) {
        // A call made while a request is pending is dropped, not queued.
        if (isBusy) {
            return;
        }
        isBusy = true;
        if (ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().getCartRecommend(ToolUtils.getUid()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.v("zdxcart", " tuijian信息   111111chenggon ");
                    if (response != null && response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Log.v("zdxcart", " 购物车推荐商品   " + jsonObject.toString());
                            if (jsonObject.optString("errno").equals("0")) {
                                // The clear happens only on a successful errno, so a failed reply
                                // keeps the old recommendations.
                                if (isFresh) {
                                    recommendAdapter.clear();
                                }
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                List<GoodModel> goodModelList = new ArrayList<>();
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        GoodModel model = new GoodModel((JSONObject) jsonArray.get(i));
                                        if (model != null) {
                                            goodModelList.add(model);
                                        }
                                    }
                                }
                                // Items are added in reply order, and refreshComplete gets the
                                // number that arrived.
                                recommendAdapter.addAll(goodModelList);
                                rv_recommend.refreshComplete(goodModelList.size());
                                mLRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block clears the flag after a parse or read error. The
                            // next line also clears it when the body was null.
                            isBusy = false;
                        }
                    }
                    isBusy = false;
                    // The header's refresh state ends after every reply, successful or not.
                    arrowRefreshHeader.refreshComplete();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    isBusy = false;

                    Log.v("zdxcart", " tuijian信息   222222 shibai ");
                    arrowRefreshHeader.refreshComplete();
                }
            });
        } else {
            // When offline, the refresh ends with zero items and no toast is shown.
            rv_recommend.refreshComplete(0);
            isBusy = false;
        }
    }


    /**
     * Recomputes, from the rows' isSelect flags, the total price, the selected count, the
     * select-all box and checkList.
     */
    private void updateTotalPrice() {
        Log.v("zdx666", "  updateTotalPrice  ");
        // checkList and totalCount restart from empty, so they reflect only the current rows.
        checkList.clear();
        totalCount = 0;
        // For an empty cart, the price label and the box keep their last values, but a zero count
        // is still posted.
        if (cartModelList != null && cartModelList.size() > 0) {
            float totalprice = 0;
            boolean isAllSelect = true;

            for (int i = 0; i < cartModelList.size(); i++) {
                if (cartModelList.get(i).isSelect) {
                    // The count and the price are parsed from strings; a non-numeric value throws
                    // NumberFormatException out of this method. For example, count "2" at "9.90"
                    // plus count "1" at "5" gives a total of 24.80 and totalCount 3.
                    int count = Integer.parseInt(cartModelList.get(i).count);
                    totalprice = totalprice + Float.parseFloat(cartModelList.get(i).price_system.price) * (count);
                    totalCount = totalCount + count;
                    checkList.add(cartModelList.get(i).id);
                } else {
                    isAllSelect = false;
                }
            }

            // The box is checked only when every row is selected, and setChecked can re-enter the
            // select-all listener.
            if (isAllSelect) {
                cb_check_all.setChecked(true);
            } else {
                cb_check_all.setChecked(false);
            }
            // Float arithmetic, formatted to two decimals.
            tv_all_price.setText("合计 ¥" + String.format("%.2f", totalprice));
        }
        // Posted on every call, so listeners always see the latest selected count.
        EventBus.getDefault().post(new CartCountEvent(totalCount));
    }

    /**
     * Delivered on the main thread. It reloads only the cart, not the recommendations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCart(UpdateCartEvent event) {
        if (event != null) {
            getCartInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Press and release toggle child scrolling on the outer view. Other actions leave it
     * unchanged, and returning false lets the scroll view still handle the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                CustomScrollView.setAllowChildViewScroll(false);
                break;

            case MotionEvent.ACTION_UP:

                CustomScrollView.setAllowChildViewScroll(true);
                break;
        }
        return false;
    }
}
