/*
 * Builds a category browser: a vertical column of tabs inside a scroll view and a ViewPager of
 * category pages, both created from the top-level category list that updateAll downloads.
 * updateAll fills mTopClassifyModelList, then initTools makes one tab per entry and initViewPager
 * builds the pager adapter from the same list, so tab index, tab view id and page index all match.
 * currentItem is shared between the download, tab highlighting and the page listener, and a
 * category id set through setCatogryId before a download picks the page that is opened. With no
 * network at creation an empty view is shown instead, and tapping it retries the download.
 */
package com.zendevo.kuaiba.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.SearchProductActivity;
import com.zendevo.kuaiba.model.TopClassifyModel;
import com.zendevo.kuaiba.model.adapter.CategorizeProductAdapter;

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

public class CategorizeFragment extends Fragment {
    private static final String TAG = "CategorizeFragment";
    private List<TopClassifyModel> mTopClassifyModelList = new ArrayList<>();
    private CategorizeProductAdapter categorizeProductAdapter;
    private ViewPager viewPager;
    private LinearLayout toolsLayout;
    private ScrollView tools_scrollView;
    private LayoutInflater linflater;
    /**
     * shopViews and listMenuTextViews are parallel arrays indexed like mTopClassifyModelList and
     * rebuilt on each initTools.
     */
    private View[] shopViews;
    private TextView[] listMenuTextViews;
    /**
     * Index of the selected category; updateAll may set it from catogryId, and resets it to 0 when
     * it does not fit the loaded pages.
     */
    private int currentItem = 0;
    //分类id
    private String catogryId;
    private ImageView iv_message;
    private TextView et_search;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");


        View view = inflater.inflate(R.layout.fragment_tab_categorize, container, false);
        toolsLayout = (LinearLayout) view.findViewById(R.id.tools);
        viewPager = (ViewPager) view.findViewById(R.id.goods);
        tools_scrollView = (ScrollView) view.findViewById(R.id.tools_scrollView);
        linflater = LayoutInflater.from(getContext());

        iv_message = (ImageView) view.findViewById(R.id.iv_message);
        et_search = (TextView) view.findViewById(R.id.et_search);

        et_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), SearchProductActivity.class);
                intent.putExtra("key_word", "");
                startActivity(intent);

                // Hides any soft keyboard tied to the search field's window after launching the
                // search screen.
                InputMethodManager imm = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0); //强制隐藏键盘
            }
        });


        ll_empty = (RelativeLayout) view.findViewById(R.id.ll_empty);
        ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
        rl_title = (RelativeLayout) view.findViewById(R.id.rl_title);
        ll_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAll();
            }
        });
        // Offline at creation, title and content are hidden and only the retry view shows;
        // updateAll does nothing while still offline, so a tap then has no effect.
        if (!ToolUtils.isNetworkConnected()) {
            ll_empty.setVisibility(View.VISIBLE);
            ll_content.setVisibility(View.GONE);
            rl_title.setVisibility(View.GONE);

        } else {
            updateAll();
        }

        return view;
    }

    private RelativeLayout ll_empty;
    private LinearLayout ll_content;
    private RelativeLayout rl_title;


    /**
     * The id is only compared while updateAll parses a reply, so setting it after the categories
     * have loaded changes nothing until the next updateAll; setCurrentPage moves an already loaded
     * pager.
     */
    public void setCatogryId(String id) {
        Log.d(TAG, "setCatogryId : " + id);
        this.catogryId = id;
    }

    /**
     * Indices outside the loaded list, and calls made before onCreateView has created the pager,
     * are ignored.
     */
    public void setCurrentPage(int current){
        if(viewPager != null){
            if(current >= 0 && current < mTopClassifyModelList.size()){
                viewPager.setCurrentItem(current);
            }
        }
    }

    /**
     * 初始化商品列表
     */
    private void initViewPager() {
        // A new adapter is created on every successful load, from the same list the tabs were just
        // built from.
        categorizeProductAdapter = new CategorizeProductAdapter(getChildFragmentManager(), mTopClassifyModelList);
        viewPager.setAdapter(categorizeProductAdapter);
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    private void initTools() {
        shopViews = new View[mTopClassifyModelList.size()];
        listMenuTextViews = new TextView[mTopClassifyModelList.size()];
        toolsLayout.removeAllViews();
        for (int i = 0; i < mTopClassifyModelList.size(); i++) {
            View linearLayout = linflater.inflate(R.layout.category_tool_layout, null);
            // The tab's view id is its index, which the click listener below passes straight to
            // the pager as the page number.
            linearLayout.setId(i);
            linearLayout.setOnClickListener(ListItemMenusClickListener);
            TextView titleView = (TextView) linearLayout.findViewById(R.id.tv_title);
            titleView.setText(mTopClassifyModelList.get(i).name);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            toolsLayout.addView(linearLayout);
            listMenuTextViews[i] = titleView;
            shopViews[i] = linearLayout;
        }
        // currentItem may be left over from an earlier, longer list; if it no longer fits, tab 0
        // is highlighted instead, while currentItem itself is corrected later in updateAll.
        if (currentItem < mTopClassifyModelList.size()) {
            changeTextColor(currentItem);
        } else {
            changeTextColor(0);
        }
    }

    View.OnClickListener ListItemMenusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(v.getId());
        }
    };

    /**
     * Clears the background and sets dark text on every other tab, then gives the tab at id the
     * main-colour background and white text; id must be a valid index into listMenuTextViews.
     */
    private void changeTextColor(int id) {
        for (int i = 0; i < mTopClassifyModelList.size(); i++) {
            if (id == i) {
            } else {
                listMenuTextViews[i].setBackgroundResource(0);
                listMenuTextViews[i].setTextColor(Color.parseColor("#313131"));
            }
        }
        listMenuTextViews[id].setBackgroundResource(R.drawable.btn_bg_main_color);
        listMenuTextViews[id].setTextColor(Color.parseColor("#ffffff"));
    }

    // 切换时标签随之变化，切换到看不见的区域时，标签移动到可视区域
    private void changeTextLocation(int id) {
        // getTop is the tab's offset within its parent and is used as the scroll target. Example:
        // if each tab is 40 px high with no margins, selecting index 5 scrolls to y 200.
        int top = shopViews[id].getTop();
        tools_scrollView.smoothScrollTo(0, top);
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Colour and scroll updates run only when the selection actually changes, so repeated
        // notices for the same page do nothing visible.
        public void onPageSelected(int position) {
            if (viewPager.getCurrentItem() != position) {
                viewPager.setCurrentItem(position);
            }
            if (currentItem != position) {
                currentItem = position;
                changeTextColor(position);
                changeTextLocation(position);
            }
            currentItem = position;
        }
    };

    public void updateAll() {
        if (ToolUtils.isNetworkConnected()) {
            Call<ResponseBody> call = HttpRequest.getRetrofit().getAllClassify();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null && response.body() != null) {
                        try {
                            String jsonString = response.body().string();
                            JSONObject jsonObject = new JSONObject(jsonString);

                            Log.v("zdxddd", "   顶层分类  " + jsonObject.toString());
                            // Only a reply with errno "0" rebuilds anything; the list is cleared
                            // first, so a reload replaces the categories instead of adding to
                            // them.
                            if ("0".equals(jsonObject.optString("errno"))) {
                                mTopClassifyModelList.clear();
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int k = 0; k < jsonArray.length(); k++) {
                                        TopClassifyModel topClassifyModel = new TopClassifyModel((JSONObject) jsonArray.get(k));


                                        // If several entries share the id, the last match wins;
                                        // with no id set or no match, currentItem keeps its
                                        // previous value. Example: five categories and catogryId
                                        // equal to the third entry's id give currentItem 2.
                                        if (!TextUtils.isEmpty(catogryId) && TextUtils.equals(catogryId, topClassifyModel.id)) {
                                            currentItem = k;
                                        }
                                        mTopClassifyModelList.add(topClassifyModel);
                                    }
                                }

                                // Tabs and pager are rebuilt only when at least one category
                                // arrived.
                                if (mTopClassifyModelList.size() > 0) {
                                    initTools();
                                    initViewPager();
                                }

                                // With no adapter yet, or an index at or past the adapter's count,
                                // the selection falls back to the first page.
                                if (categorizeProductAdapter == null) {
                                    currentItem = 0;
                                } else if (currentItem >= categorizeProductAdapter.getCount()) {
                                    currentItem = 0;
                                }

                                // Content and title are revealed on any successful reply, even one
                                // that carried no categories.
                                viewPager.setCurrentItem(currentItem);
                                ll_empty.setVisibility(View.GONE);
                                ll_content.setVisibility(View.VISIBLE);
                                rl_title.setVisibility(View.VISIBLE);

                            } else {
                                // A non-zero errno only shows errdesc as a toast when it is
                                // present and non-empty; the views are left as they were.
                                if (jsonObject.has("errdesc") && !TextUtils.isEmpty(jsonObject.getString("errdesc"))) {
                                    ToolUtils.toast(jsonObject.getString("errdesc"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Transport failures are ignored, leaving whichever view was already visible.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }


}
