package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.fragment.WebPageFragment;

/**
 * A web page with a title bar. Extras: "url", and "title" (optional; the page may change it).
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // After a recreation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            initView();
        }
    }

    private void initView() {
        Bundle arguments = new Bundle();
        arguments.putString(WebPageFragment.URL, getIntent().getStringExtra("url"));
        arguments.putString(WebPageFragment.TITLE, getIntent().getStringExtra("title"));
        arguments.putBoolean(WebPageFragment.SHOW_TITLE, true);
        WebPageFragment webPageFragment = new WebPageFragment();
        webPageFragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().add(R.id.fl_web_content, webPageFragment).commit();
    }
}
