package com.zendevo.kuaiba.model.interfaces;

import android.content.Intent;

/**
 * What a web page host does for the kb:// calls WebviewDelegate.startWebJump decodes.
 */
public interface WebViewCallBack {

    void onLoadend();

    /**
     * Remembers the page's js callback under key (key_pay_result, key_evaluation, key_userinfo).
     */
    void onAddCallBackMap(String key, String jsCallback);

    void onPickUpPay(String orderId, String payType, String type);

    void onSetStorage(String key, String data, String callback);

    void onGetStorage(String key, String callback);

    /**
     * An empty key means clear all.
     */
    void onRemoveStorage(String key, String callback);

    void onChangeWebviewTitle(String title);

    void onSetShareInfo(String img, String title, String desc, String link);

    void onPickUpShareInfo(String img, String title, String desc, String link);

    /**
     * The host starts the intent for a result with requestCode.
     */
    void onStartIntent(Intent intent, int requestCode);

    void onLoadNewWebView(String url);

    void onSetUserInfo(String uid, String token, String netState, String telphone, String callback);

    void onCloseWebview();
}
