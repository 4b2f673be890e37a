/*
 * Pages through top-level categories, creating a CategorizePageFragment for each position from the
 * shared list. Each fragment receives its TopClassifyModel through its argument Bundle. On view
 * creation it builds a three-column grid whose ChildAdapter binds that model's child list. Tapping
 * a child starts CategoryProductActvity with the child's id as the category extra.
 */
package com.zendevo.kuaiba.model.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.CategoryProductActvity;
import com.zendevo.kuaiba.model.ProductTypeModel;
import com.zendevo.kuaiba.model.TopClassifyModel;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;

import java.util.List;

/**
 * One page per top-level category. A page shows the category's children in a grid, and a tap
 * opens the goods of that child.
 */
public class CategorizeProductAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference, not copied. getCount and getItem read it live, so a change to the list
     * needs notifyDataSetChanged on this adapter.
     */
    private List<TopClassifyModel> topClassifyModelList;

    public CategorizeProductAdapter(FragmentManager fm, List<TopClassifyModel> list) {
        super(fm);
        this.topClassifyModelList = list;
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when the pager needs a new fragment for a position.
        // FragmentStatePagerAdapter may destroy off-screen pages and restore their saved state
        // later.
        return CategorizePageFragment.newInstance(topClassifyModelList.get(position));
    }

    @Override
    public int getCount() {
        return topClassifyModelList.size();
    }

    /**
     * Page of one category: its children in a 3-column grid.
     */
    public static class CategorizePageFragment extends Fragment {

        private static final String KEY_MODEL = "top_classify_model";

        private RecyclerView rv_category_child;
        private ChildAdapter childAdapter;

        /**
         * The model travels in the arguments Bundle rather than through a constructor, because the
         * framework recreates fragments with the no-argument constructor and restores their
         * arguments. putSerializable only accepts TopClassifyModel because it is Serializable.
         */
        public static CategorizePageFragment newInstance(TopClassifyModel model) {
            CategorizePageFragment fragment = new CategorizePageFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_MODEL, model);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.categorize_page_layout, container, false);
            rv_category_child = (RecyclerView) view.findViewById(R.id.rv_category_child);
            // Runs on every view creation, so a recreated view gets a fresh grid and a fresh
            // adapter.
            initData();
            return view;
        }

        private void initData() {
            rv_category_child.setLayoutManager(new GridLayoutManager(getContext(), 3));
            childAdapter = new ChildAdapter(getContext());
            // Requires the fragment to have come from newInstance. Without arguments, getArguments
            // returns null and this line throws.
            childAdapter.setDataList(((TopClassifyModel) getArguments().getSerializable(KEY_MODEL)).child);
            rv_category_child.setAdapter(childAdapter);
        }
    }

    /**
     * A child category: icon and name; a tap opens CategoryProductActvity with its id.
     */
    static class ChildAdapter extends ListBaseAdapter<ProductTypeModel> {

        ChildAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId() {
            return R.layout.categorize_child_item_layout;
        }

        @Override
        public void onBindItemHolder(SuperViewHolder holder, int position) {
            // Declared final so the click listener below can capture this row's model.
            final ProductTypeModel model = mDataList.get(position);
            ImageView iv_child_icon = holder.getView(R.id.iv_child_icon);
            TextView tv_child_name = holder.getView(R.id.tv_child_name);

            tv_child_name.setText(model.name);
            // Holders are reused, so an empty icon clears the image left by an earlier row instead
            // of skipping the call. Picasso also rejects an empty path.
            if (!TextUtils.isEmpty(model.icon)) {
                Picasso.with(mContext).load(model.icon).into(iv_child_icon);
            } else {
                iv_child_icon.setImageDrawable(null);
            }
            // Set on every bind so that a reused holder opens the child it now shows, not the one
            // it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, CategoryProductActvity.class);
                    intent.putExtra("category", model.id);
                    mContext.startActivity(intent);
                }
            });
        }
    }
}
