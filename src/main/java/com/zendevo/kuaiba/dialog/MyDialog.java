package com.zendevo.kuaiba.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A themed dialog showing the given view. The view is set as the content right away, so callers
 * can read its layout params after construction; they place the window themselves.
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context, View contentView, int themeResId) {
        super(context, themeResId);
        setContentView(contentView);
    }
}
