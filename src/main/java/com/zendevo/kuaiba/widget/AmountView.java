/*
 * Builds its three cells in code as TextViews and keeps the count in amount, with goods_storage as
 * the upper limit. Every change goes through updateViews, which redraws the number and enables a
 * button only when a step in its direction is allowed. A tap changes amount by one and calls the
 * listener after redrawing; a tap at a limit does nothing.
 */
package com.zendevo.kuaiba.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Quantity stepper: "-", the count and "+". The count stays between 1 and the goods storage.
 * Only a tap on "-" or "+" tells the listener; setAmountCount does not.
 */
public class AmountView extends LinearLayout implements View.OnClickListener {

    private int amount = 1;

    /**
     * With MAX_VALUE there is no practical upper limit until setGoods_storage is called.
     */
    private int goods_storage = Integer.MAX_VALUE;

    private OnAmountChangeListener mListener;

    private TextView btnDecrease, tvAmount, btnIncrease;

    public interface OnAmountChangeListener {

        void onTextChanged(String amountText);

        void onAmountChange(View view, int amount);
    }

    public AmountView(Context context) {
        this(context, null);
    }

    public AmountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Enabled buttons are dark, disabled ones light grey.
        ColorStateList buttonColors = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.parseColor("#cccccc"), Color.parseColor("#313131")});

        btnDecrease = newCell(context, "-", 30);
        // The state list is matched in order and the empty set matches any state, so the disabled
        // entry has to come first.
        btnDecrease.setTextColor(buttonColors);
        btnDecrease.setOnClickListener(this);
        tvAmount = newCell(context, "1", 40);
        tvAmount.setTextColor(Color.parseColor("#313131"));
        btnIncrease = newCell(context, "+", 30);
        btnIncrease.setTextColor(buttonColors);
        btnIncrease.setOnClickListener(this);

        addView(btnDecrease);
        addView(tvAmount);
        addView(btnIncrease);
        // Sets the initial text and disables "-", since amount starts at 1.
        updateViews();
    }

    private TextView newCell(Context context, String text, int widthDp) {
        TextView cell = new TextView(context);
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(15);
        cell.setBackgroundColor(Color.parseColor("#f2f2f2"));
        LayoutParams lp = new LayoutParams(dp(widthDp), dp(28));
        lp.rightMargin = dp(1);
        cell.setLayoutParams(lp);
        return cell;
    }

    private int dp(int value) {
        // Rounds dp to the nearest pixel. At density 1.5, 28 dp gives 42.0 + 0.5, which is cast
        // down to 42, and 30 dp gives 45.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnAmountChangeListener(OnAmountChangeListener onAmountChangeListener) {
        this.mListener = onAmountChangeListener;
    }

    public void setGoods_storage(int goods_storage) {
        this.goods_storage = goods_storage;
        updateViews();
    }

    /**
     * Shows the given count without telling the listener.
     */
    public void setAmountCount(String count) {
        // Throws NumberFormatException on text that is not an integer. The value is not compared
        // with 1 or goods_storage here.
        amount = Integer.parseInt(count);
        updateViews();
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public void onClick(View v) {
        // At a limit the matching branch fails and the tap returns without notifying anyone. For
        // example, with amount 1 a tap on "-" changes nothing.
        if (v == btnDecrease && amount > 1) {
            amount--;
        } else if (v == btnIncrease && amount < goods_storage) {
            amount++;
        } else {
            return;
        }
        // Redrawn before the listener runs, so the screen and getAmount both already show the new
        // count.
        updateViews();
        if (mListener != null) {
            // onAmountChange is called before onTextChanged, and both receive the new value.
            mListener.onAmountChange(this, amount);
            mListener.onTextChanged(String.valueOf(amount));
        }
    }

    private void updateViews() {
        tvAmount.setText(String.valueOf(amount));
        btnDecrease.setEnabled(amount > 1);
        btnIncrease.setEnabled(amount < goods_storage);
    }
}
