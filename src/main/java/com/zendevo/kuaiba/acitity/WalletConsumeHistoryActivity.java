/*
 * Shows the wallet consumption history as a paged list, fetching one page at a time and appending
 * each page's items to a single list that backs the adapter. initData is the only path that
 * requests data: onCreate calls it for the first page, the load-more listener calls it for each
 * further page, and tapping the empty view calls it again. The page counter, the allPage total
 * from the last reply and the isBusy flag are shared between these callers and the asynchronous
 * Retrofit callback, so only one request runs at a time. When the accumulated list is empty, the
 * empty view replaces the list.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.WalletConsumeHistoryItem;
import com.zendevo.kuaiba.model.WalletConsumeHistoryRsp;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.WalletConsumeHistoryAdapter;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnLoadMoreListener;
import com.zendevo.kuaiba.widget.lrecycler.view.ArrowRefreshHeader;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WalletConsumeHistoryActivity extends BaseActivity {

    private static final String TAG = "WalletConsumeHistoryAct";
    private LRecyclerView lRecyclerView;
    private LRecyclerViewAdapter historyRecyclerViewAdapter = null;
    private ArrowRefreshHeader historyRefreshHeader;
    private WalletConsumeHistoryAdapter walletConsumeHistoryAdapter;
    private RelativeLayout ll_empty;

    /**
     * page is the last page requested. Starting at 0 makes the first load ask for page 1. allPage
     * is taken from each reply; until then it is 1.
     */
    private int page = 0;
    /**
     * Set while a request is in flight so repeated scrolls or taps do not start a second one; it
     * is cleared on the early return for the last page, at the end of onResponse, in onFailure and
     * in the offline branch.
     */
    private boolean isBusy = false;
    private int allPage = 1;
    /**
     * Holds every item received so far across pages; it is never cleared here, so each reply's
     * items are added after the earlier ones.
     */
    private List<WalletConsumeHistoryItem> walletConsumeHistoryItemList = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_consume_history);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lRecyclerView = (LRecyclerView) findViewById(R.id.lRecyclerView);
        ll_empty = (RelativeLayout) findViewById(R.id.ll_empty);
        ll_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData(true);
            }
        });
        // The first request starts before initAdapter runs; Retrofit delivers the reply on a later
        // main-thread callback, after onCreate has finished.
        initData(true);
        initAdapter();
    }

    private void initAdapter() {
        lRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        lRecyclerView.setFooterViewColor(R.color.main_color, R.color.addShopping_bg, android.R.color.white);
        lRecyclerView.setFooterViewHint("拼命加载中", "没有更多内容了", "网络不给力啊，点击再试一次吧");
        lRecyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example: once the first reply sets allPage to 3 and page is 1, two more scrolls
                // request pages 2 and 3; the next scroll finds page equal to allPage and marks the
                // footer as having no more content instead of requesting.
                if (page < allPage)
                    initData(false);
                else
                    lRecyclerView.setNoMore(true);
            }
        });
        walletConsumeHistoryAdapter = new WalletConsumeHistoryAdapter(this, this);
        walletConsumeHistoryAdapter.setDataList(walletConsumeHistoryItemList);
        historyRecyclerViewAdapter = new LRecyclerViewAdapter(walletConsumeHistoryAdapter);
        lRecyclerView.setPullRefreshEnabled(false);
        historyRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });
        historyRefreshHeader = new ArrowRefreshHeader(this, new ArrowRefreshHeader.onLoadingVisible() {
            @Override
            public void onVisibility(int visibility) {
            }
        });
        lRecyclerView.setRefreshHeader(historyRefreshHeader);
        lRecyclerView.setAdapter(historyRecyclerViewAdapter);
    }

    /**
     * isRefresh only matters once the last known page has been reached: a load-more call then
     * stops without a request, while a refresh sends the same page number again without advancing
     * it.
     */
    public void initData(final boolean isRefresh) {
        if (isBusy)
            return;
        isBusy = true;
        // When offline, nothing is requested and the empty view is shown, whatever is already in
        // the list.
        if (ToolUtils.isNetworkConnected()) {
            if (page < allPage)
                page++;
            else if (!isRefresh) {
                isBusy = false;
                return;
            }

            // The page number goes out as a decimal string, together with the uid and token from
            // ToolUtils.
            Call<ResponseBody> call = HttpRequest.getRetrofit().getWalletConsumeHistory(ToolUtils.getUid(),
                    ToolUtils.getToken(),
                    ""+page);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null && response.body() != null) {
                        try {
                            // string() reads the whole body and consumes it, so it is read once
                            // into a local before parsing.
                            String jsonString = response.body().string();
                            Log.v(TAG,"Consume history " + jsonString);
                            JSONObject object = new JSONObject(jsonString);
                            // optString returns an empty string when errno is absent, so such a
                            // reply is handled like an error: nothing changes on screen, but
                            // isBusy is still cleared below.
                            if (object.optString("errno").equals("0")) {
                                String dataString = object.optString("data");
                                WalletConsumeHistoryRsp walletConsumeHistoryRsp = new Gson().
                                        fromJson(dataString, WalletConsumeHistoryRsp.class);
                                // A missing or null data parses to null and adds nothing.
                                if (walletConsumeHistoryRsp != null) {
                                    // allPage follows the latest reply, so a later reply reporting
                                    // fewer pages makes load-more stop sooner.
                                    allPage = walletConsumeHistoryRsp.getAllPage();
                                }
                                if (walletConsumeHistoryRsp != null && walletConsumeHistoryRsp.getLists() != null &&
                                        walletConsumeHistoryRsp.getLists().size() > 0) {
                                    walletConsumeHistoryItemList.addAll(walletConsumeHistoryRsp.getLists());
                                }
                                // The check is on the accumulated list, not on this reply, so an
                                // empty later page keeps earlier items visible; the empty view
                                // appears only when no page has ever added items.
                                if (walletConsumeHistoryItemList.size() > 0) {
                                    ll_empty.setVisibility(View.GONE);
                                    lRecyclerView.setVisibility(View.VISIBLE);
                                    walletConsumeHistoryAdapter.setDataList(walletConsumeHistoryItemList);
                                    // Passes the total item count loaded so far, not the count of
                                    // this page.
                                    lRecyclerView.refreshComplete(walletConsumeHistoryItemList.size());
                                    historyRecyclerViewAdapter.notifyDataSetChanged();
                                } else {
                                    lRecyclerView.refreshComplete(0);
                                    walletConsumeHistoryAdapter.setDataList(walletConsumeHistoryItemList);
                                    historyRecyclerViewAdapter.notifyDataSetChanged();
                                    ll_empty.setVisibility(View.VISIBLE);
                                    lRecyclerView.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            // Read and parse errors show the generic network toast; both catch
                            // blocks fall through, so isBusy is still reset afterwards.
                            Log.d(TAG,"Parse result to json failed.",e);
                            ToolUtils.toastNetError();
                        } catch (IOException e) {
                            Log.d(TAG,"Read rsp failed.",e);
                            ToolUtils.toastNetError();
                        }
                    }
                    isBusy = false;
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Transport failures only log and release the busy flag; the list and the
                    // views stay as they were.
                    Log.v("zdxorder", "    order onFailure   onFailure ");
                    isBusy = false;
                }
            });
        } else {
            isBusy = false;
            ToolUtils.toastNetError();
            lRecyclerView.setVisibility(View.GONE);
            ll_empty.setVisibility(View.VISIBLE);
        }

    }
}
