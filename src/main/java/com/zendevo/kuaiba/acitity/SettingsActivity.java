/*
 * Shows the 设置 screen by placing a TabMeFragment in the shared fragment-host layout, under a back
 * button and a title.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.fragment.TabMeFragment;

/**
 * 设置: hosts TabMeFragment (clear cache, about us, contact service, addresses, coupons...).
 */
public class SettingsActivity extends BaseActivity {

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
        ((TextView) findViewById(R.id.tv_title)).setText("设置");
        // A recreated activity gets its fragment back from the fragment manager; adding it again
        // would put a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_content, new TabMeFragment()).commit();
        }
    }
}
