/*
 * Searches the goods list by keyword. Three routes all end in initData with the keyword as the
 * second argument and the other two null: the search button, the keyboard's search action, and a
 * non-empty "key_word" extra at start.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;

import com.zendevo.kuaiba.R;

/**
 * 搜索商品. The optional "key_word" extra fills the search box and is searched at once.
 */
public class SearchProductActivity extends BaseGoodsListActivity {

    private EditText et_key_word;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_title.setText("搜索");
        // Makes the search bar visible on top of the shared goods-list layout.
        findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
        et_key_word = (EditText) findViewById(R.id.et_key_word);
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        et_key_word.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search key is consumed; returning false leaves every other
                // action to its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        String keyWord = getIntent().getStringExtra("key_word");
        // With no keyword extra, nothing loads until the user searches.
        if (!TextUtils.isEmpty(keyWord)) {
            et_key_word.setText(keyWord);
            initData(null, keyWord, null);
        }
    }

    private void search() {
        // Trimmed, so input of only spaces counts as empty and just shows the toast.
        String keyWord = et_key_word.getText().toString().trim();
        if (TextUtils.isEmpty(keyWord)) {
            ToolUtils.toast("请输入搜索内容");
            return;
        }
        // The keyboard is closed before loading, so it does not cover the results.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_key_word.getWindowToken(), 0);
        initData(null, keyWord, null);
    }
}
