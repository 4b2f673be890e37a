/*
 * Shows each recharge offer's amount and, when there is one, its bonus. A tap becomes an EventBus
 * post of that RechargeItemModel, which any subscriber registered for that type receives.
 */
package com.zendevo.kuaiba.model.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.RechargeItemModel;
import com.zendevo.kuaiba.widget.lrecycler.adapter.ListBaseAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * Recharge offers ("充100元 送10元"). A tap posts the tapped RechargeItemModel on EventBus.
 */
public class RechargeItemAdapter extends ListBaseAdapter<RechargeItemModel> {

    public RechargeItemAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.recharge_item_layout;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, int position) {
        final RechargeItemModel model = mDataList.get(position);
        TextView tv_recharge_price = holder.getView(R.id.tv_recharge_price);
        TextView tv_largess_price = holder.getView(R.id.tv_largess_price);

        tv_recharge_price.setText("充" + model.getRechargePrice() + "元");
        // Visibility is set in both branches because holders are reused. For example, a bonus of
        // 10 shows 送10元, while an empty or "0" bonus hides the line.
        if (!TextUtils.isEmpty(model.getLargessPrice()) && !"0".equals(model.getLargessPrice())) {
            tv_largess_price.setVisibility(View.VISIBLE);
            tv_largess_price.setText("送" + model.getLargessPrice() + "元");
        } else {
            tv_largess_price.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No selection is kept in the adapter, so what a tap does is left entirely to the
                // subscriber.
                EventBus.getDefault().post(model);
            }
        });
    }
}
