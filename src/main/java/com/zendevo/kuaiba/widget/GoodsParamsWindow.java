/*
 * Builds a full-width popup entirely in code, with three stacked parts: a centred title, a
 * scrollable column with one row per parameter, and a done button that dismisses the window. The
 * constructor does all of the work. The caller only passes the parameter list and shows the
 * window. That list must not be null, because it is iterated directly.
 */
package com.zendevo.kuaiba.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendevo.kuaiba.model.GoodsDetailModel;

import java.util.List;

/**
 * Bottom window listing the goods parameters, one "name  value" row each.
 */
public class GoodsParamsWindow extends PopupWindow {

    public GoodsParamsWindow(Activity activity, List<GoodsDetailModel.Param> params) {
        super(activity);
        // 15 dp turned into pixels for the screen density, so density 2 gives 30 px. Rows use half
        // of it above and below.
        int padding = (int) (15 * activity.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("产品参数");
        tvTitle.setTextSize(16);
        tvTitle.setTextColor(Color.parseColor("#313131"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        ScrollView scrollView = new ScrollView(activity);
        LinearLayout llParams = new LinearLayout(activity);
        llParams.setOrientation(LinearLayout.VERTICAL);
        // An empty list leaves only the title and the done button.
        for (GoodsDetailModel.Param param : params) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, padding / 2, 0, padding / 2);
            TextView tvName = new TextView(activity);
            tvName.setText(param.name);
            tvName.setTextColor(Color.parseColor("#999999"));
            // Width 0 with weights 1 and 3 gives the name a quarter of each row and the value
            // three quarters, whatever the text lengths.
            row.addView(tvName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView tvValue = new TextView(activity);
            tvValue.setText(param.value);
            tvValue.setTextColor(Color.parseColor("#313131"));
            row.addView(tvValue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            llParams.addView(row);
        }
        scrollView.addView(llParams);
        root.addView(scrollView);

        TextView tvDone = new TextView(activity);
        tvDone.setText("完成");
        tvDone.setTextSize(16);
        tvDone.setTextColor(Color.WHITE);
        tvDone.setGravity(Gravity.CENTER);
        tvDone.setBackgroundColor(Color.parseColor("#ff5000"));
        tvDone.setPadding(0, padding, 0, padding);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(tvDone);

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the window take key events such as back. Outside touches, together with
        // the background drawable set below, let a tap elsewhere close it on the Android versions
        // that need a background for that.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
}
