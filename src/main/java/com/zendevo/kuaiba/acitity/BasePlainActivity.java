package com.zendevo.kuaiba.acitity;

import android.view.View;
import android.widget.TextView;

import com.zendevo.kuaiba.R;

/**
 * A plain screen: a title bar with back and the values the screen was handed. No server call.
 */
public abstract class BasePlainActivity extends BaseActivity {

    protected void initView(String title, String content) {
        setContentView(R.layout.activity_plain);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_content)).setText(content);
    }
}
