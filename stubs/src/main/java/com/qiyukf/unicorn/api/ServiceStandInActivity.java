// Stand-in for the Qiyu Unicorn customer-service SDK, which no registry serves: the plain screen that
// Unicorn.openServiceActivity opens in place of the SDK's chat screen.
package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the title it was opened with, the page the user came from and the user's name, in a TextView built in code.
 */
public class ServiceStandInActivity extends Activity {
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_SOURCE_TITLE = "source_title";
    static final String EXTRA_USER_NAME = "user_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String sourceTitle = getIntent().getStringExtra(EXTRA_SOURCE_TITLE);
        String userName = getIntent().getStringExtra(EXTRA_USER_NAME);
        setTitle(title);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        StringBuilder text = new StringBuilder(title != null ? title : "");
        if (!TextUtils.isEmpty(sourceTitle)) {
            text.append("\n").append(sourceTitle);
        }
        if (!TextUtils.isEmpty(userName)) {
            text.append("\n").append(userName);
        }
        textView.setText(text);
        setContentView(textView);
    }
}
