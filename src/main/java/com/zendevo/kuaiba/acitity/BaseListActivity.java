/*
 * Runs one list screen: onCreate inflates activity_list and builds the row adapter through
 * createAdapter, bound to the single list field, and a subclass then calls load with a server call
 * after super.onCreate has returned. load turns each element of the reply's data array into a row
 * with parse and replaces the rows in place; a tap maps the position back to its row and hands it
 * to onRowClick.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;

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

/**
 * A list screen (activity_list): a title bar with back, an empty notice and one list filled from a
 * server call whose data is an array. The subclass gives the row adapter, reads a row and handles
 * a tap.
 */
public abstract class BaseListActivity<T> extends BaseActivity {

    private static final String TAG = "BaseListActivity";

    protected TextView tv_title;
    protected TextView tv_empty;
    protected LRecyclerView lRecyclerView;
    private LRecyclerViewAdapter lRecyclerViewAdapter;
    private ListBaseAdapter<T> adapter;
    /**
     * The same instance is handed to the adapter, so load clears and refills it instead of
     * replacing it.
     */
    private List<T> list = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        lRecyclerView = (LRecyclerView) findViewById(R.id.lRecyclerView);
        // A subclass may replace this layout manager after super.onCreate, as the goods list does
        // with a two-column grid.
        lRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Pull-to-refresh and load-more are both off, so the rows change only when load is called
        // again.
        lRecyclerView.setPullRefreshEnabled(false);
        lRecyclerView.setLoadMoreEnabled(false);
        // Called inside super.onCreate, before the subclass's own onCreate body runs, so the
        // adapter must not rely on fields the subclass sets there.
        adapter = createAdapter();
        adapter.setDataList(list);
        lRecyclerViewAdapter = new LRecyclerViewAdapter(adapter);
        lRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position is used directly as an index into list.
                onRowClick(list.get(position));
            }
        });
        lRecyclerView.setAdapter(lRecyclerViewAdapter);
    }

    protected abstract ListBaseAdapter<T> createAdapter();

    protected abstract T parse(JSONObject item);

    protected abstract void onRowClick(T item);

    /**
     * Replaces the list with the rows of the call's data array.
     */
    protected void load(Call<ResponseBody> call) {
        // Offline, a toast is shown and the current rows stay as they were.
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        Log.v(TAG, "list " + json.toString());
                        if (json.optString("errno").equals("0")) {
                            // Cleared only on errno "0"; any other reply toasts errdesc and keeps
                            // the old rows. A missing data array leaves the list empty.
                            list.clear();
                            JSONArray jsonArray = json.optJSONArray("data");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // optJSONObject yields null for an element that is not an
                                    // object, and that null is passed to parse.
                                    list.add(parse(jsonArray.optJSONObject(i)));
                                }
                            }
                            adapter.setDataList(list);
                            lRecyclerView.refreshComplete(list.size());
                            lRecyclerViewAdapter.notifyDataSetChanged();
                            // For example a reply with zero rows shows tv_empty, and a reply with
                            // three rows hides it.
                            tv_empty.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
                        } else {
                            ToolUtils.toast(json.optString("errdesc"));
                        }
                    } catch (JSONException e) {
                        // Only a body that cannot be read or parsed ends up here; the old rows
                        // stay and no message is shown.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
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
