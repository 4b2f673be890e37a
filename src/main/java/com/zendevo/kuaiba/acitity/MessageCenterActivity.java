/*
 * Shows the 消息中心 screen through the plain base screen, giving it only a title and the 暂无消息
 * placeholder text.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 消息中心 (plain screen).
 */
public class MessageCenterActivity extends BasePlainActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView("消息中心", "暂无消息");
    }
}
