/*
 * Binds wallet consumption history items to rows that show a type label, creation time and a
 * signed amount.
 */
package com.zendevo.kuaiba.widget.lrecycler.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.WalletConsumeHistoryItem;

public class WalletConsumeHistoryAdapter extends ListBaseAdapter<WalletConsumeHistoryItem> {

    private Context context;
    private Activity activity;

    public WalletConsumeHistoryAdapter(Context context, Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_consume_history_item_layout;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, int position) {
        WalletConsumeHistoryItem model = getDataList().get(position);

        TextView tvType = (TextView) holder.getView(R.id.tv_consume_type);
        TextView tvTime = (TextView) holder.getView(R.id.tv_consume_time);
        TextView tvMoney = (TextView) holder.getView(R.id.tv_consume_money);

        // Type "1" gets a "+" prefix, and every other type, including null, gets "-". For example,
        // a consume number of 20 shows as "+20" or "-20".
        String prefix = "";
        if (TextUtils.equals("1", model.getType())) {
            prefix = "+";
        } else {
            prefix = "-";
        }

        tvType.setText(model.getTypeStr());
        tvTime.setText(model.getCreateTime());
        tvMoney.setText(prefix + model.getConsumeNum());
    }
}
