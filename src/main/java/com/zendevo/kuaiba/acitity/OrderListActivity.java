/*
 * Hosts one OrderFragment for the order type in the "type" extra, and uses that same string,
 * parsed as a number, to pick the bar title from TITLES.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.fragment.OrderFragment;

/**
 * 我的订单: OrderFragment for the order type in the "type" extra ("0" all, "1" to pay, "2" to send,
 * "3" to receive, "4" to review, "5" refund/return).
 */
public class OrderListActivity extends BaseActivity {

    /**
     * Indexed by the parsed type, so the extra must be a number from 0 to 5; "2" gives 待发货.
     */
    private static final String[] TITLES = {"全部订单", "待付款", "待发货", "待收货", "待评价", "退货/退款"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String type = getIntent().getStringExtra("type");
        ((TextView) findViewById(R.id.tv_title)).setText(TITLES[Integer.parseInt(type)]);
        // On recreation the fragment manager restores the earlier fragment, so adding again would
        // stack a second one.
        if (savedInstanceState == null) {
            OrderFragment orderFragment = new OrderFragment();
            // The raw type string goes into the fragment's public field before the fragment is
            // added.
            orderFragment.type = type;
            getSupportFragmentManager().beginTransaction().add(R.id.fl_content, orderFragment).commit();
        }
    }
}
