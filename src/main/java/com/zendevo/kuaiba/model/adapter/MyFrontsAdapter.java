/*
 * Binds each MyFrontModel to a reused grid cell, setting its name and an icon chosen by where the
 * entry came from.
 */
package com.zendevo.kuaiba.model.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.MyFrontModel;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;

/**
 * Grid entries of the me page: local entries show their drawable, remote ones their icon URL.
 */
public class MyFrontsAdapter extends ListBaseAdapter<MyFrontModel> {

    public MyFrontsAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.my_front_item_layout;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, int position) {
        MyFrontModel model = mDataList.get(position);
        ImageView iv_front_icon = holder.getView(R.id.iv_front_icon);
        TextView tv_front_name = holder.getView(R.id.tv_front_name);

        tv_front_name.setText(model.name);
        // For local entries the icon URL is ignored, and localSourceId must be a valid drawable
        // resource id.
        if (model.isLocal) {
            iv_front_icon.setImageResource(model.localSourceId);
        } else if (!TextUtils.isEmpty(model.icon)) {
            Picasso.with(mContext).load(model.icon).into(iv_front_icon);
        } else {
            // A remote entry with no icon gets a blank image. Clearing matters because holders are
            // reused and Picasso rejects an empty path.
            iv_front_icon.setImageDrawable(null);
        }
    }
}
