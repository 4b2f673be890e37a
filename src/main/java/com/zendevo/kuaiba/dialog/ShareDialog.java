/*
 * Bottom sheet with two share targets and a cancel button. A target click reports 0 or 1 to the
 * OnShareListener, and every click, cancel included, then dismisses the dialog.
 */
package com.zendevo.kuaiba.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zendevo.kuaiba.R;

/**
 * 分享框 (sharedialoglayout) at the bottom of the screen. As in GoodsDetailActivity,
 * view_share_pengyou (微信好友) shares to a chat (0) and view_share_weixin (朋友圈) to the timeline (1).
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    public interface OnShareListener {
        void onShare(int type);
    }

    private OnShareListener listener;

    public ShareDialog(Context context, OnShareListener listener) {
        super(context, R.style.common_dialog);
        this.listener = listener;
        View inflate = LayoutInflater.from(context).inflate(R.layout.sharedialoglayout, null);
        setContentView(inflate);
        inflate.findViewById(R.id.view_share_weixin).setOnClickListener(this);
        inflate.findViewById(R.id.view_share_pengyou).setOnClickListener(this);
        inflate.findViewById(R.id.share_cancel_btn).setOnClickListener(this);
        Window window = getWindow();
        // Clearing the decor padding, then setting MATCH_PARENT width and BOTTOM gravity, makes
        // the sheet span the full screen width at the bottom edge.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // share_cancel_btn matches no case, so it only reaches dismiss.
        switch (v.getId()) {
            case R.id.view_share_pengyou:
                listener.onShare(0);
                break;
            case R.id.view_share_weixin:
                listener.onShare(1);
                break;
        }
        dismiss();
    }
}
