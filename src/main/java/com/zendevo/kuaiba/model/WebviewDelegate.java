package com.zendevo.kuaiba.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;

import com.zendevo.kuaiba.acitity.CategoryProductActvity;
import com.zendevo.kuaiba.acitity.ChongzhiActivity;
import com.zendevo.kuaiba.acitity.CollectActivity;
import com.zendevo.kuaiba.acitity.DiscountActivity;
import com.zendevo.kuaiba.acitity.GroupBuyDetailActivity;
import com.zendevo.kuaiba.acitity.LoginRegisterActivity;
import com.zendevo.kuaiba.acitity.LogisticsInfoActivity;
import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.acitity.MyAddressActivity;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.acitity.SearchProductActivity;
import com.zendevo.kuaiba.acitity.WebViewActivity;
import com.zendevo.kuaiba.fragment.WebPageFragment;
import com.zendevo.kuaiba.model.interfaces.WebViewCallBack;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以 kb:// 开头的字符串称为符合校验
 * 如果校验通过 即符合规则的话就会  做路由效果
 * h5链接 跳转APP原生页面
 */
public class WebviewDelegate {
    /**
     * Tag for the routing logs; the per-parameter traces inside the cases use their own literal
     * tags instead.
     */
    private static final String TAG = "WebviewDelegate";

    public static boolean checkH5Url(String url) {
        if (TextUtils.isEmpty(url))
            return false;

        if (url.startsWith("kb://")) {
            return true;
        }
        return false;
    }

    public static void startWebJump(Context context, String url, WebViewCallBack callBack) {
        if (context == null || TextUtils.isEmpty(url))
            return;


        // The prefix is checked again here, so a caller that skipped checkH5Url still has any
        // other address ignored rather than routed.
        if (!url.startsWith("kb://"))
            return;

        Log.d(TAG, "jump to inner activity   " + url);

        String[] strings = url.split("//");
        if (strings.length > 1) {

            // Splitting at "?" separates the route from its query, so v1/call/pay?order_id=9 gives
            // [v1/call/pay, order_id=9]. Text after a second "?" lands in a third element that no
            // case reads. A trailing "?" with nothing after it yields a single element, because
            // String.split drops trailing empty strings.
            String[] innerStrings = strings[1].split("\\?");

            for (int i = 0; i < innerStrings.length; i++) {
                Log.v(TAG, "     iii=> " + i + "    " + innerStrings[i]);
            }

            // Only the good shortcut below uses these segments; the switch further down compares
            // the whole route string instead.
            String[] paramArray = innerStrings[0].split("/");

            if (paramArray.length == 3 && TextUtils.equals("good", paramArray[0])) {
                //跳转到商品详情界面
                String goodsID = paramArray[2];
                Intent intent = new Intent(context, NormalGoodsDetailActivity.class);
                intent.putExtra("goods", goodsID);
                context.startActivity(intent);
                return;
            }
            if (innerStrings.length > 1) {
                if (TextUtils.isEmpty((innerStrings[0])))
                    return;

                // Each case below parses the query the same way. It splits on "&" and then splits
                // each pair on "=", keeps a pair only when it has a value, and lets a later repeat
                // of a key overwrite an earlier one. For data=a=b the split gives [data, a, b], so
                // the value kept is only a. A pair written as key= is skipped because split drops
                // the trailing empty value. Unknown keys are ignored, and every value starts as an
                // empty string.
                switch (innerStrings[0]) {
                    case "v1/call/loadend":
                        if (callBack != null)
                            callBack.onLoadend();
                        break;
                    // Starts a payment in the host. pay_type and order_id are required; type is
                    // optional and is passed as an empty string when missing.
                    case "v1/call/pay":


                        String pay_type = "";
                        String order_id = "";
                        String type = "";
                        String callBackKey = "";
                        String[] payParamArray = innerStrings[1].split("&");

                        if (payParamArray.length > 0) {
                            for (int i = 0; i < payParamArray.length; i++) {
                                Log.v("zdxweb", "     jjj=> " + i + "    " + payParamArray[i]);
                                String[] payInnerParams = payParamArray[i].split("=");
                                if (payInnerParams.length > 1) {
                                    switch (payInnerParams[0]) {
                                        case "pay_type":
                                            pay_type = payInnerParams[1];
                                            break;
                                        case "order_id":
                                            order_id = payInnerParams[1];
                                            break;
                                        case "type":
                                            type = payInnerParams[1];
                                            break;
                                        case "callback":
                                            callBackKey = payInnerParams[1];
                                            break;
                                    }
                                }
                            }
                        }
                        Log.v("zdxweb","  pay_type "+ pay_type +"   pay_order_id-> "+order_id+"        type-> "+type +"     callBack -> "+callBackKey);

                        // Without a callback nothing is registered or paid, and a missing pay_type
                        // or order_id drops the call silently.
                        if (callBack != null && !TextUtils.isEmpty(pay_type) && !TextUtils.isEmpty(order_id)) {

                            // The callback key is stored under key_pay_result before onPickUpPay
                            // runs, so the host already knows which page function to answer when
                            // the payment result arrives.
                            if (!TextUtils.isEmpty(callBackKey)) {
                                callBack.onAddCallBackMap("key_pay_result", callBackKey);
                            }
                            callBack.onPickUpPay(order_id, pay_type, type);
                        }
                        break;
                    case "v1/good/detail":
                        String good_id = "";
                        String[] goodParamArray = innerStrings[1].split("&");
                        if (goodParamArray.length > 0) {
                            for (int i = 0; i < goodParamArray.length; i++) {
                                Log.v("zdxweb", "     jjj=> " + i + "    " + goodParamArray[i]);
                                String[] goodInnerParams = goodParamArray[i].split("=");
                                if (goodInnerParams.length > 1) {
                                    switch (goodInnerParams[0]) {
                                        case "id":
                                            good_id = goodInnerParams[1];
                                            break;

                                    }
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(good_id)) {
                            Intent intent = new Intent(context, NormalGoodsDetailActivity.class);
                            intent.putExtra("goods", good_id);
                            context.startActivity(intent);
                        }
                        break;
                    // Same parsing as v1/good/detail, but the id goes to the group-buy detail
                    // screen under the same goods extra name.
                    case "v1/pintuan/detail":
                        String pintuan_good_id = "";
                        String[] pintuanGoodParamArray = innerStrings[1].split("&");
                        if (pintuanGoodParamArray.length > 0) {
                            for (int i = 0; i < pintuanGoodParamArray.length; i++) {
                                Log.v("zdxweb", "     jjj=> " + i + "    " + pintuanGoodParamArray[i]);
                                String[] pintuanGoodInnerParams = pintuanGoodParamArray[i].split("=");
                                if (pintuanGoodInnerParams.length > 1) {
                                    switch (pintuanGoodInnerParams[0]) {
                                        case "id":
                                            pintuan_good_id = pintuanGoodInnerParams[1];
                                            break;

                                    }
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(pintuan_good_id)) {
                            Intent intent = new Intent(context, GroupBuyDetailActivity.class);
                            intent.putExtra("goods", pintuan_good_id);
                            context.startActivity(intent);
                        }
                        break;

                    // Asks the host to store data under key. Both values are passed still encoded,
                    // and the callback key may be empty because only key and data are checked.
                    case "v1/set/storage":

                        String keyWord = "";
                        String data = "";
                        String setStorageCallBackKey = "";

                        String[] setStorageParamArray = innerStrings[1].split("&");
                        if (setStorageParamArray.length > 0) {
                            for (int i = 0; i < setStorageParamArray.length; i++) {

                                Log.v("zdxweb", "     jjj=> " + i + "    " + setStorageParamArray[i]);

                                String[] setStorageInnserParam = setStorageParamArray[i].split("=");
                                if (setStorageInnserParam.length > 1) {
                                    switch (setStorageInnserParam[0]) {
                                        case "key":
                                            keyWord = setStorageInnserParam[1];
                                            break;
                                        case "data":
                                            data = setStorageInnserParam[1];
                                            break;
                                        case "callback":
                                            setStorageCallBackKey = setStorageInnserParam[1];
                                            break;
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(keyWord) && !TextUtils.isEmpty(data) && callBack != null) {
                            callBack.onSetStorage(keyWord, data, setStorageCallBackKey);
                        }
                        break;
                    // Reading a stored value needs both key and callback, since the result can
                    // only be returned through the named page function.
                    case "v1/get/storage":
                        String get_key = "";
                        String get_callback = "";
                        String[] getParamArray = innerStrings[1].split("&");
                        if (getParamArray.length > 0) {
                            for (int i = 0; i < getParamArray.length; i++) {

                                Log.v("zdxweb", "     jjj=> " + i + "    " + getParamArray[i]);

                                String[] getInnerParamArray = getParamArray[i].split("=");
                                if (getInnerParamArray.length > 1) {
                                    switch (getInnerParamArray[0]) {
                                        case "key":
                                            get_key = getInnerParamArray[1];
                                            break;
                                        case "callback":
                                            get_callback = getInnerParamArray[1];
                                            break;
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(get_key) && !TextUtils.isEmpty(get_callback) && callBack != null) {
                            callBack.onGetStorage(get_key, get_callback);
                        }
                        break;
                    // Removal also needs both key and callback; a call with only one of them does
                    // nothing.
                    case "v1/remove/storage":
                        String remove_key = "";
                        String remove_callback = "";
                        String[] removeParamArray = innerStrings[1].split("&");
                        if (removeParamArray.length > 0) {
                            for (int i = 0; i < removeParamArray.length; i++) {

                                Log.v("zdxweb", "     jjj=> " + i + "    " + removeParamArray[i]);

                                String[] removeInnerParamArray = removeParamArray[i].split("=");
                                if (removeInnerParamArray.length > 1) {
                                    switch (removeInnerParamArray[0]) {
                                        case "key":
                                            remove_key = removeInnerParamArray[1];
                                            break;
                                        case "callback":
                                            remove_callback = removeInnerParamArray[1];
                                            break;
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(remove_key) && !TextUtils.isEmpty(remove_callback) && callBack != null) {
                            callBack.onRemoveStorage(remove_key, remove_callback);
                        }
                        break;
                    // Clearing reuses onRemoveStorage with an empty key, so the host's handling of
                    // that empty key decides how a clear differs from a single removal. Only the
                    // callback parameter is required here.
                    case "v1/clear/storage":
                        String clear_callback = "";

                        String[] clearParamArray = innerStrings[1].split("&");
                        if (clearParamArray.length > 0) {
                            for (int i = 0; i < clearParamArray.length; i++) {

                                Log.v("zdxweb", "     jjj=> " + i + "    " + clearParamArray[i]);

                                String[] clearInnerParamArray = clearParamArray[i].split("=");
                                if (clearInnerParamArray.length > 1) {
                                    switch (clearInnerParamArray[0]) {
                                        case "callback":
                                            clear_callback = clearInnerParamArray[1];
                                            break;
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(clear_callback) && callBack != null) {
                            callBack.onRemoveStorage("", clear_callback);
                        }
                        break;
                    // The title value is percent-decoded before it reaches the host:
                    // title=My%20Page%2B1 becomes My Page+1, and a literal + becomes a space.
                    case "v1/change/title":
                        String titleStr = "";
                        String[] titleParamArray = innerStrings[1].split("&");
                        if (titleParamArray.length > 0) {
                            for (int i = 0; i < titleParamArray.length; i++) {

                                Log.v("zdxweb", "     jjj=> " + i + "    " + titleParamArray[i]);

                                String[] titleInnerParamArray = titleParamArray[i].split("=");
                                if (titleInnerParamArray.length > 1) {
                                    switch (titleInnerParamArray[0]) {
                                        case "title":
                                            titleStr = titleInnerParamArray[1];
                                            break;
                                    }
                                }
                            }
                        }

                        // The platform always provides the UTF-8 charset, so the empty catch is
                        // not expected to run. The value is decoded once for the log and again for
                        // the call.
                        try {
                            Log.v("zdxweb", "  nnnnnnn->   " + URLDecoder.decode(titleStr, "UTF-8"));
                            if (!TextUtils.isEmpty(titleStr) && callBack != null) {
                                callBack.onChangeWebviewTitle(URLDecoder.decode(titleStr, "UTF-8"));
                            }
                        } catch (UnsupportedEncodingException e) {
                        }
                        break;
                    // Stores share details in the host without decoding them, passed in the order
                    // img, title, desc, link. All four must be present or nothing is stored.
                    case "v1/set/share":
                        String share_title = "";
                        String share_desc = "";
                        String share_img = "";
                        String share_link = "";

                        String[] shareParamArray = innerStrings[1].split("&");
                        if (shareParamArray.length > 0) {
                            for (int i = 0; i < shareParamArray.length; i++) {

                                Log.v("zdxweb", "     jjj=> " + i + "    " + shareParamArray[i]);

                                String[] shareInnerParamArray = shareParamArray[i].split("=");
                                if (shareInnerParamArray.length > 1) {
                                    switch (shareInnerParamArray[0]) {
                                        case "title":
                                            share_title = shareInnerParamArray[1];
                                            break;
                                        case "desc":
                                            share_desc = shareInnerParamArray[1];
                                            break;
                                        case "img":
                                            share_img = shareInnerParamArray[1];
                                            break;
                                        case "link":
                                            share_link = shareInnerParamArray[1];
                                            break;
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(share_title) && !TextUtils.isEmpty(share_desc) && !TextUtils.isEmpty(share_img) && !TextUtils.isEmpty(share_link) && callBack != null) {
                            callBack.onSetShareInfo(share_img, share_title, share_desc, share_link);
                        }
                        break;
                    // Unlike v1/set/share, this route decodes all four values and asks the host to
                    // share at once. The same four-parameter rule applies, and img again comes
                    // first.
                    case "v1/call/share":
                        String call_share_title = "";
                        String call_share_desc = "";
                        String call_share_img = "";
                        String call_share_link = "";

                        String[] callShareParamArray = innerStrings[1].split("&");
                        if (callShareParamArray.length > 0) {
                            for (int i = 0; i < callShareParamArray.length; i++) {

                                Log.v("zdxweb", "     jjj=> " + i + "    " + callShareParamArray[i]);

                                String[] callShareInnerParamArray = callShareParamArray[i].split("=");
                                if (callShareInnerParamArray.length > 1) {
                                    switch (callShareInnerParamArray[0]) {
                                        case "title":
                                            call_share_title = callShareInnerParamArray[1];
                                            break;
                                        case "desc":
                                            call_share_desc = callShareInnerParamArray[1];
                                            break;
                                        case "img":
                                            call_share_img = callShareInnerParamArray[1];
                                            break;
                                        case "link":
                                            call_share_link = callShareInnerParamArray[1];
                                            break;
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(call_share_title) && !TextUtils.isEmpty(call_share_desc) && !TextUtils.isEmpty(call_share_img) && !TextUtils.isEmpty(call_share_link) && callBack != null) {
                            try {
                                callBack.onPickUpShareInfo(URLDecoder.decode(call_share_img, "UTF-8"), URLDecoder.decode(call_share_title, "UTF-8"), URLDecoder.decode(call_share_desc, "UTF-8"), URLDecoder.decode(call_share_link, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        break;


                    // Opens the evaluation screen for an order. object_id and order_id are
                    // required, and if either is missing the method returns before anything is
                    // registered.
                    case "v1/add/evaluation":

                        String object_id = "";
                        String evaluation_order_id = "";
                        String o_type = "";

                        String evaluation_callBackKey = "";
                        String[] evaluationParamArray = innerStrings[1].split("&");

                        if (evaluationParamArray.length > 0) {
                            for (int i = 0; i < evaluationParamArray.length; i++) {
                                Log.v("zdxweb", "     jjj=> " + i + "    " + evaluationParamArray[i]);
                                String[] evaluatioInnerParams = evaluationParamArray[i].split("=");
                                if (evaluatioInnerParams.length > 1) {
                                    switch (evaluatioInnerParams[0]) {
                                        case "object_id":
                                            object_id = evaluatioInnerParams[1];
                                            break;
                                        case "order_id":
                                            evaluation_order_id = evaluatioInnerParams[1];
                                            break;
                                        case "o_type":
                                            o_type = evaluatioInnerParams[1];
                                            break;
                                        case "callback":
                                            evaluation_callBackKey = evaluatioInnerParams[1];
                                            break;
                                    }
                                }
                            }
                        }

                        if (TextUtils.isEmpty(object_id) || TextUtils.isEmpty(evaluation_order_id))
                            return;

                        if (callBack != null) {

                            // The key is registered as key_evaluation before the screen starts, so
                            // the host can match that screen's result to the page function.
                            if (!TextUtils.isEmpty(evaluation_callBackKey)) {
                                callBack.onAddCallBackMap("key_evaluation", evaluation_callBackKey);
                            }

                            // The screen is started through the host with
                            // WebPageFragment.REQUEST_EVALUATION rather than through context, so
                            // its result returns to the host instead of being lost.
                            Intent intent = new Intent(context, LogisticsInfoActivity.class);
                            intent.putExtra("order_id", evaluation_order_id);
                            intent.putExtra("object_id", object_id);
                            intent.putExtra("from_web", true);
                            callBack.onStartIntent(intent, WebPageFragment.REQUEST_EVALUATION);
                        }
                        break;
                    // Asks the host to load the address given in url. Because the whole string was
                    // split on "//" above, the address must arrive percent-encoded, with ://
                    // written as %3A%2F%2F. It is decoded here before it is passed on.
                    case "v1/goto/webview":
                        String webUrl = "";
                        String[] webUrlParamArray = innerStrings[1].split("&");
                        if (webUrlParamArray.length > 0) {

                            for (int i = 0; i < webUrlParamArray.length; i++) {

                                Log.v("zdxweb", "     jjj=> " + i + "    " + webUrlParamArray[i]);

                                String[] webUrlInnerParamArray = webUrlParamArray[i].split("=");
                                if (webUrlInnerParamArray.length > 1) {
                                    switch (webUrlInnerParamArray[0]) {
                                        case "url":
                                            webUrl = webUrlInnerParamArray[1];
                                            break;
                                    }
                                }
                            }

                        }
                        try {
                            Log.v("zdxweb", "  nnnnnnn->   " + URLDecoder.decode(webUrl, "UTF-8"));
                            if (!TextUtils.isEmpty(webUrl) && callBack != null)
                                callBack.onLoadNewWebView(URLDecoder.decode(webUrl, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                        }

                        break;

                    case "v1/open/cart":
                        WebviewDelegate.startWebViewActivty(context, "kb://cart", null);
                        break;
                    // Sends the signed-in user's details to the page, or starts login when no one
                    // is signed in.
                    case "v1/get/userinfo":

                        String get_userInfo_key = "";
                        String[] get_userInfoParamArray = innerStrings[1].split("&");
                        if (get_userInfoParamArray.length > 0) {
                            for (int i = 0; i < get_userInfoParamArray.length; i++) {

                                Log.v("zdxweb", "     jjj=> " + i + "    " + get_userInfoParamArray[i]);

                                String[] get_userInfoInnerParamArray = get_userInfoParamArray[i].split("=");
                                if (get_userInfoInnerParamArray.length > 1) {
                                    switch (get_userInfoInnerParamArray[0]) {
                                        case "callback":
                                            get_userInfo_key = get_userInfoInnerParamArray[1];
                                            break;
                                    }
                                }
                            }
                        }

                        // When logged in, the uid, token, current network state and phone number
                        // are read from preferences and sent with the callback key, which may be
                        // empty; if no stored UserInfo is found, nothing is sent. When not logged
                        // in, the key is registered as key_userinfo and the login screen starts
                        // through the host with login_tag 0 and REQUEST_USERINFO, so the answer
                        // can be sent once that screen returns.
                        if (callBack != null) {
                            //是否登录 登录获取用户信息 未登录只操作callback和登录
                            if (CheckLogin.hasLogin()) {
                                ZendevoPreferences zendevoPreferences = new ZendevoPreferences(AppDelegate.getAppContext());
                                UserInfo userInfo = ToolUtils.getUserInfo(zendevoPreferences);

                                if (userInfo != null) {
                                    callBack.onSetUserInfo(userInfo.uid, userInfo.token, ToolUtils.getNetState(context), userInfo.telphone, get_userInfo_key);
                                }
                            } else {
                                if (!TextUtils.isEmpty(get_userInfo_key)) {
                                    callBack.onAddCallBackMap("key_userinfo", get_userInfo_key);
                                }

                                Intent intent = new Intent(context, LoginRegisterActivity.class);
                                intent.putExtra("login_tag", 0);
                                callBack.onStartIntent(intent, WebPageFragment.REQUEST_USERINFO);
                            }
                        }

                        break;
                    // Closes the page through the host. Like loadend, it still needs a non-empty
                    // query to reach this switch.
                    case "v1/close/webview":
                        if (callBack != null) {
                            callBack.onCloseWebview();
                        }
                        break;

                }
            }


        }
    }

    public static void startWebViewActivty(Context context, String url, Intent intent) {
        Log.d(TAG, "startWebViewActivty " + url);

        if (context != null && intent != null) {
            context.startActivity(intent);
            return;
        }

        // With no intent, a null context or an empty url ends the call.
        if (context == null || TextUtils.isEmpty(url))
            return;


        if (!url.startsWith("kb://")) {
            // 非 kb:// 链接直接用 WebView 打开
            Intent webIntent = new Intent(context, WebViewActivity.class);
            webIntent.putExtra("url", url);
            context.startActivity(webIntent);
            return;
        }

        try {
            Log.v("zdxmmm", "   qian-> " + url);
            url = URLDecoder.decode(url, "UTF-8");
            Log.v("zdxmmm", "   hou-> " + url);
        } catch (UnsupportedEncodingException e) {
        }

        String[] strings = url.split("//");
        if (strings.length > 1) {
            // The number of path segments picks the branch. One segment names a fixed screen, two
            // carry a login tag or category id, and three carry an id or keyword in the last
            // segment. Four or more segments open nothing. A trailing slash does not add a
            // segment, because split drops the trailing empty string.
            String[] paramArray = strings[1].split("/");
            Log.d(TAG, "paramArray length: " + paramArray.length);

            if (paramArray.length == 1) {
                switch (paramArray[0]) {
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, finishes
                    // the screens above it and delivers the intent to it rather than creating a
                    // second copy. The boolean extra tells it which tab to show. The category,
                    // cart, order and mine cases repeat this with a different extra.
                    case "index":
                        Intent intent1 = new Intent(context, MainActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent1.putExtra("selectTabMain", true);
                        context.startActivity(intent1);
                        break;
                    case "category":
                        Intent intent2 = new Intent(context, MainActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent2.putExtra("selectTabCategory", true);
                        context.startActivity(intent2);
                        break;
                    case "cart":
                        Intent intent3 = new Intent(context, MainActivity.class);
                        intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent3.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent3.putExtra("selectTabLive", true);
                        context.startActivity(intent3);
                        break;
                    case "order":
                        Intent intent4 = new Intent(context, MainActivity.class);
                        intent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent4.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent4.putExtra("selectTabOrder", true);
                        context.startActivity(intent4);
                        break;
                    case "mine":
                        Intent intent5 = new Intent(context, MainActivity.class);
                        intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent5.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent5.putExtra("selectTabMe", true);
                        context.startActivity(intent5);
                        break;
                    // Recharge opens only for a logged-in user; otherwise the login screen starts
                    // with login_tag 1.
                    case "recharge":
                        if (CheckLogin.hasLogin()) {
                            context.startActivity(new Intent(context, ChongzhiActivity.class));
                        } else {
                            Intent intent6 = new Intent(context, LoginRegisterActivity.class);
                            intent6.putExtra("login_tag", 1);
                            context.startActivity(intent6);
                        }
                        break;
                    case "search":
                        context.startActivity(new Intent(context, SearchProductActivity.class));
                        break;
                    // A logged-in user asking to register or log in is sent to the mine tab
                    // instead. Otherwise register starts the login screen with login_tag 1, and
                    // login starts it with login_tag 0.
                    case "register":
                        if (CheckLogin.hasLogin()) {
                            Intent intent6 = new Intent(context, MainActivity.class);
                            intent6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent6.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent6.putExtra("selectTabMe", true);
                            context.startActivity(intent6);

                        } else {
                            Intent intent6 = new Intent(context, LoginRegisterActivity.class);
                            intent6.putExtra("login_tag", 1);
                            context.startActivity(intent6);
                        }
                        break;
                    case "login":
                        if (CheckLogin.hasLogin()) {

                            Intent intent6 = new Intent(context, MainActivity.class);
                            intent6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent6.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent6.putExtra("selectTabMe", true);
                            context.startActivity(intent6);
                        } else {
                            Intent intent6 = new Intent(context, LoginRegisterActivity.class);
                            intent6.putExtra("login_tag", 0);
                            context.startActivity(intent6);
                        }
                        break;
                    // The address, collection and coupon screens need a login. Without one, the
                    // login screen starts with intercept set to true and no login_tag.
                    case "localaddress":
                        if (CheckLogin.hasLogin()) {
                            context.startActivity(new Intent(context, MyAddressActivity.class));
                        } else {
                            Intent intent6 = new Intent(context, LoginRegisterActivity.class);
                            intent6.putExtra("intercept", true);
                            context.startActivity(intent6);
                        }

                        break;
                    case "localcollect":
                        if (CheckLogin.hasLogin()) {
                            context.startActivity(new Intent(context, CollectActivity.class));
                        } else {
                            Intent intent6 = new Intent(context, LoginRegisterActivity.class);
                            intent6.putExtra("intercept", true);
                            context.startActivity(intent6);
                        }

                        break;
                    // Opens the Unicorn service screen only when Unicorn reports the service
                    // available. Otherwise this case does nothing, and no login check is made.
                    case "localservice":
                        if (Unicorn.isServiceAvailable()) {
                            // Builds the user profile handed to Unicorn: the user id from
                            // ToolUtils.getUid plus a JSON array of key/value entries, serialised
                            // into data.
                            YSFUserInfo userInfo = new YSFUserInfo();
                            userInfo.userId = ToolUtils.getUid();

                            JSONArray data = new JSONArray();
                            JSONObject real_name = null;
                            ZendevoPreferences zendevoPreferences = new ZendevoPreferences(AppDelegate.getAppContext());
                            UserInfo userInfos = ToolUtils.getUserInfo(zendevoPreferences);
                            // A missing UserInfo, or an empty nickname or avatar, sends an empty
                            // string rather than leaving the entry out. JSONObject.put with these
                            // string and boolean values does not throw; if it ever did, the
                            // entries added before the failure would still be sent.
                            try {
                                real_name = new JSONObject();
                                real_name.put("key", "real_name");
                                real_name.put("value", (userInfos != null&&!TextUtils.isEmpty(userInfos.nickname)) ?userInfos.nickname:"");
                                data.put(real_name);

                                JSONObject mobile_phone = new JSONObject();
                                mobile_phone.put("key", "mobile_phone");
                                mobile_phone.put("hidden", true);
                                data.put(mobile_phone);

                                JSONObject avatar = new JSONObject();
                                avatar.put("key", "avatar");
                                avatar.put("value", (userInfos != null&&!TextUtils.isEmpty(userInfos.avatar)) ?userInfos.avatar:"");
                                data.put(avatar);

                                JSONObject mobile_phone1 = new JSONObject();
                                mobile_phone1.put("key", "mobile_phone");
                                mobile_phone1.put("hidden", true);
                                data.put(mobile_phone1);
                            } catch (JSONException e) {
                            }

                            // Unicorn.setUserInfo runs before openServiceActivity, so the profile
                            // is set before the screen opens.
                            userInfo.data = data.toString();
                            Unicorn.setUserInfo(userInfo);

                            ConsultSource consultSource = new ConsultSource("", "我页面", "快吧");
                            Unicorn.openServiceActivity(context, "客服", consultSource);
                        }
                        break;
                    case "coupon":
                        if (CheckLogin.hasLogin()) {

                            context.startActivity(new Intent(context, DiscountActivity.class));
                        } else {
                            Intent intent6 = new Intent(context, LoginRegisterActivity.class);
                            intent6.putExtra("intercept", true);
                            context.startActivity(intent6);
                        }

                        break;
                    // The about page goes back through this method with an empty url and a
                    // prepared intent. That takes the early branch at the top and opens
                    // WebViewActivity with the url and title extras.
                    case "localaboutus":
                        Intent intent7 = new Intent(context, WebViewActivity.class);
                        intent7.putExtra("url", "https://www.shop.example/wx.php/About/index");
                        intent7.putExtra("title", "关于我们");
                        WebviewDelegate.startWebViewActivty(context, "", intent7);
                        break;
                }
                // Returns after the single-segment switch, so an unknown screen name opens
                // nothing.
                return;
            } else if (paramArray.length == 2) {

                // num maps the first segment to a case; unknown names stay at -1 and match neither
                // case below.
                int num = -1;
                switch (paramArray[0]) {
                    case "category":
                        num = 1;
                        break;
                    case "login":
                        num = 0;
                        break;
                }
                switch (num) {
                    case 0:

                        Intent loginIntent = new Intent(context, LoginRegisterActivity.class);

                        String tag = paramArray[1];
                        int login_code = 1;
                        if (!TextUtils.isEmpty(tag) && tag.equals("1"))
                            login_code = 0;
                        else
                            login_code = 1;

                        loginIntent.putExtra("login_tag", login_code);

                        context.startActivity(loginIntent);

                        break;
                    case 1:


                        String category_id = paramArray[1];
                        if (category_id.contains("id=")) {
                            category_id = category_id.substring(3);
                        }
                        Intent intent2 = new Intent(context, MainActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent2.putExtra("selectTabCategory", true);
                        intent2.putExtra("selectTabCategoryID", category_id);
                        context.startActivity(intent2);

                        break;
                }

            } else if (paramArray.length == 3) {
                Log.d(TAG, "" + paramArray[0]);
                int num = -1;
                switch (paramArray[0]) {
                    case "category":
                        num = 0;
                        break;
                    case "good_list":
                        num = 1;
                        break;
                    case "search":
                        num = 2;
                        break;
                    case "good":
                        num = 3;
                        break;
                    case "pintuan":
                        num = 4;
                        break;

                }
                switch (num) {
                    // category and good_list both open the category product screen, with the last
                    // segment stored as a Serializable string under the category key. The target
                    // class is set through setClass after the extras are added.
                    case 0:

                        String cateId = paramArray[2];

                        Intent cateIntent = new Intent();

                        Bundle bundle1 = new Bundle();
                        bundle1.putSerializable("category", cateId);
                        cateIntent.putExtras(bundle1);
                        cateIntent.setClass(context, CategoryProductActvity.class);
                        context.startActivity(cateIntent);

                        break;
                    case 1:

                        String goodId = paramArray[2];
                        Log.d(TAG, "goto good list Id: " + goodId);
                        Intent intent1 = new Intent();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("category", goodId);
                        intent1.putExtras(bundle);
                        intent1.setClass(context, CategoryProductActvity.class);
                        context.startActivity(intent1);

                        break;

                    // The whole address was decoded above, so an encoded keyword such as
                    // red%20shoes arrives as red shoes.
                    case 2:

                        String keyWord = paramArray[2];
                        Intent intent2 = new Intent(context, SearchProductActivity.class);
                        intent2.putExtra("key_word", keyWord);
                        context.startActivity(intent2);

                        break;
                    case 3:


                        // Matches the good shortcut in startWebJump: the last segment goes to the
                        // goods detail screen under the goods extra.
                        String goods_id = paramArray[2];
                        Intent intent3 = new Intent(context, NormalGoodsDetailActivity.class);
                        intent3.putExtra("goods", goods_id);
                        context.startActivity(intent3);

                        break;
                    case 4:
                        // 拼团商品详情
                        String pintuan_id = paramArray[2];

                        // Group-buy detail uses the same goods extra name as the normal detail
                        // screen.
                        Intent pintuanIntent = new Intent(context, GroupBuyDetailActivity.class);
                        pintuanIntent.putExtra("goods",pintuan_id);
                        context.startActivity(pintuanIntent);

                        break;

                }
            }

        }
        return;
    }
}
