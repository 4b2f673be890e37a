package com.zendevo.kuaiba.model.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.RechargeItemModel;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Recharge offers ("充100元 送10元"). A tap posts the tapped RechargeItemModel on EventBus.
 */
public class RechargeItemAdapter extends RecyclerView.Adapter<SuperViewHolder> {

    private Context mContext;
    private List<RechargeItemModel> mDataList = new ArrayList<>();

    public RechargeItemAdapter(Context context) {
        this.mContext = context;
    }

    public void addAll(List<RechargeItemModel> list) {
        if (list != null) {
            mDataList.addAll(list);
        }
    }

    @Override
    public SuperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.recharge_item_layout, parent, false);
        return new SuperViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SuperViewHolder holder, int position) {
        final RechargeItemModel model = mDataList.get(position);
        TextView tv_recharge_price = holder.getView(R.id.tv_recharge_price);
        TextView tv_largess_price = holder.getView(R.id.tv_largess_price);

        tv_recharge_price.setText("充" + model.getRechargePrice() + "元");
        if (!TextUtils.isEmpty(model.getLargessPrice()) && !"0".equals(model.getLargessPrice())) {
            tv_largess_price.setVisibility(View.VISIBLE);
            tv_largess_price.setText("送" + model.getLargessPrice() + "元");
        } else {
            tv_largess_price.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(model);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }
}
