/*
 * Shows one type of order list in a paged list view, fetching pages from the server with Retrofit
 * and parsing the JSON body by hand. Every load goes through initData: a refresh resets page to 0
 * and allPage to 1 and asks for page 1, while a load-more asks for page + 1 until page reaches the
 * all_page value the server last sent. The fields page, allPage, isBusy and orderList are shared
 * by the view callbacks and the request callback, and isBusy stops a second request from starting
 * while one is pending. Reloads come from view creation, resume, a tap on the empty view, an
 * EventBus event and an activity result.
 */
package com.zendevo.kuaiba.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.OrderDetailActivity;
import com.zendevo.kuaiba.model.OrderItemModel;
import com.zendevo.kuaiba.model.UpdateOrderListEvent;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.OrderListAdapter;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnLoadMoreListener;
import com.zendevo.kuaiba.widget.lrecycler.view.ArrowRefreshHeader;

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

public class OrderFragment extends Fragment {
    private static final String TAG = "OrderFragment";
    /**
     * Holds every page loaded so far: a refresh clears it and each later page is appended.
     */
    private List<OrderItemModel> orderList = new ArrayList<>();
    /**
     * Number of the last page requested; 0 means none has been requested yet.
     */
    private int page = 0;
    /**
     * True while a request is pending; it is reset on each exit path of initData and its
     * callbacks.
     */
    private boolean isBusy = false;
    private LRecyclerView lRecyclerView;
    private RelativeLayout ll_empty;//空View
    private OrderListAdapter orderListAdapter;
    private LRecyclerViewAdapter orderRecyclerViewAdapter = null;
    private ArrowRefreshHeader orderRefreshHeader;
    /**
     * Page count from the last good response; it starts at 1 so that the first request is allowed.
     */
    private int allPage = 1;
    public String type = "0";// order type "0".."5"; OrderListActivity sets it

    public OrderFragment() {
        // Registering here and unregistering in onDestroy keeps the subscription for the
        // fragment's whole life, even before a view exists.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tab_order, container, false);

        lRecyclerView = (LRecyclerView) view.findViewById(R.id.lRecyclerView);
        ll_empty = (RelativeLayout) view.findViewById(R.id.ll_empty);
        ll_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty view doubles as a retry button after a network error or an empty
                // result.
                initData(true);
            }
        });

        initAdapter();

        // onResume also calls initData(true) right after this; if this request is still pending,
        // isBusy makes that second call return at once.
        initData(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initData(true);
    }

    private void initAdapter() {

        lRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        lRecyclerView.setFooterViewColor(R.color.main_color, R.color.addShopping_bg, android.R.color.white);
        lRecyclerView.setFooterViewHint("拼命加载中", "没有更多内容了", "网络不给力啊，点击再试一次吧");
        lRecyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example: after the first response with all_page 3, page is 1, so loads ask for
                // pages 2 and 3; at page 3 the footer is set to no more.
                if (page < allPage)
                    initData(false);
                else
                    lRecyclerView.setNoMore(true);
            }
        });

        orderListAdapter = new OrderListAdapter(getContext(), getActivity());
        orderListAdapter.setDataList(orderList);

        orderRecyclerViewAdapter = new LRecyclerViewAdapter(orderListAdapter);
        // With pull refresh off, a refresh happens only through the initData(true) calls in this
        // class.
        lRecyclerView.setPullRefreshEnabled(false);
        orderRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                OrderItemModel model = orderList.get(position);
                Intent it = new Intent(getContext(), OrderDetailActivity.class);
                // The detail screen receives only the order id under the key "id".
                it.putExtra("id", model.id);
                startActivity(it);
            }
        });
        orderRefreshHeader = new ArrowRefreshHeader(getContext(), new ArrowRefreshHeader.onLoadingVisible() {
            @Override
            public void onVisibility(int visibility) {
            }
        });

        lRecyclerView.setRefreshHeader(orderRefreshHeader);
        lRecyclerView.setAdapter(orderRecyclerViewAdapter);

    }

    /**
     * After this, the next initData call requests page 1.
     */
    public void initPage() {
        page = 0;
        allPage = 1;
    }

    public void initData(final boolean isRefresh) {
        if (isBusy) return;
        isBusy = true;

        // With no network, the list is hidden and the empty view is shown so the user can tap to
        // retry; page is left unchanged.
        if (!ToolUtils.isNetworkConnected()) {
            isBusy = false;
            ToolUtils.toastNetError();
            lRecyclerView.setVisibility(View.GONE);
            ll_empty.setVisibility(View.VISIBLE);
            return;
        }
        // a refresh starts again at page 1 (and may page again); a load advances to the next page
        if (isRefresh) {
            initPage();
            lRecyclerView.setNoMore(false);
        }
        // A refresh always takes this branch because initPage sets page to 0 and allPage to 1. A
        // load past the last page returns without a request.
        if (page < allPage)
            page++;
        else if (!isRefresh) {
            isBusy = false;
            return;
        }

        // The page number and the order type are sent as strings together with the user id and
        // token.
        HttpRequest.getRetrofit().getOrderList(ToolUtils.getUid(), ToolUtils.getToken(),page + "",type).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                if (response != null && response.body() != null) {

                    // The list is cleared only once a body has been read and parsed, so a failed
                    // request keeps the orders already shown.
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (isRefresh)
                            orderList.clear();
                        Log.v(TAG, "    order list   2222222 " + jsonObject.toString());

                        // errno arrives as a string. If it is missing or not "0", nothing is
                        // added, so a refresh then ends with an empty list and the empty view.
                        if (jsonObject.optString("errno").equals("0")) {//正确获得信息

                            JSONObject orderData = jsonObject.optJSONObject("data");
                            // If all_page is missing, optInt gives 0, so page 1 is not below
                            // allPage and no further page is loaded.
                            allPage = orderData.optInt("all_page");
                            JSONArray orderArray = orderData.optJSONArray("order");
                            for (int i = 0; i < orderArray.length(); i++) {
                                OrderItemModel model = new OrderItemModel(orderArray.optJSONObject(i));
                                Log.v(TAG, "    order list   3333 " + orderArray.optJSONObject(i).toString() + model.id + "   " + model.status + "   " + model.process_status);
                                orderList.add(model);
                            }

                        }

                        // With orders present the list is shown; otherwise the adapter still gets
                        // the empty list before the empty view replaces it.
                        if (orderList != null && orderList.size() > 0) {

                            ll_empty.setVisibility(View.GONE);
                            lRecyclerView.setVisibility(View.VISIBLE);
                            orderListAdapter.setDataList(orderList);
                            // The item count is passed to the list view so its footer and header
                            // can finish their loading state.
                            lRecyclerView.refreshComplete(orderList.size());
                            orderRecyclerViewAdapter.notifyDataSetChanged();
                        } else {
                            lRecyclerView.refreshComplete(0);
                            orderListAdapter.setDataList(orderList);
                            orderRecyclerViewAdapter.notifyDataSetChanged();
                            ll_empty.setVisibility(View.VISIBLE);
                            lRecyclerView.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached after both success and caught parse errors, so the next load can start.
                isBusy = false;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.v(TAG, "    order onFailure   onFailure ");
                // The failed page is asked for again at the next load.
                if (!isRefresh)
                    page--;
                // A failed refresh leaves page at 1 and keeps the current list.
                lRecyclerView.refreshComplete(orderList.size());
                ToolUtils.toastNetError();
                isBusy = false;

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so page and the views are changed on the UI thread. Before the
     * view exists the event is dropped: onCreateView loads the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateOrderList(UpdateOrderListEvent updateOrderListEvent) {
        if (updateOrderListEvent != null && getView() != null) {
            // These two resets repeat what initData(true) does through initPage.
            page = 0;
            allPage = 1;
            initData(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 99 from a launched activity triggers a reload; any other result
        // code leaves the list as it is.
        if (resultCode == 99) {
            initData(true);
        }
    }
}
