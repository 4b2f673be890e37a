package com.zendevo.kuaiba.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;
import zendevo.xiaotan.com.data.wechat.WeChatPayModel;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.alipay.sdk.app.PayTask;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.WebViewActivity;
import com.zendevo.kuaiba.dialog.ShareDialog;
import com.zendevo.kuaiba.model.CheckLogin;
import com.zendevo.kuaiba.model.PayResult;
import com.zendevo.kuaiba.model.ShareInfoModel;
import com.zendevo.kuaiba.model.UpdateOrderListEvent;
import com.zendevo.kuaiba.model.WebviewDelegate;
import com.zendevo.kuaiba.model.interfaces.WebViewCallBack;
import com.zendevo.kuaiba.wxapi.WXPayDelegate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A web page of the shop. kb:// links go to WebviewDelegate, which opens native screens or calls
 * back here; other links stay in the page. The page's js callbacks are answered through
 * "javascript:" urls. The home tab shows it without a title bar, WebViewActivity with one.
 */
public class WebPageFragment extends Fragment implements WebViewCallBack {
    /**
     * Argument keys read by initData; WebViewActivity fills all three.
     */
    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String SHOW_TITLE = "show_title";
    /**
     * Request codes for onStartIntent: onActivityResult answers key_userinfo for REQUEST_USERINFO
     * and key_evaluation with the result code for REQUEST_EVALUATION.
     */
    public static final int REQUEST_USERINFO = 111;
    public static final int REQUEST_EVALUATION = 112;

    private WebView wv_page;
    private RelativeLayout rl_title;
    private LinearLayout ll_back;
    private TextView tv_title;
    private TextView tv_share;
    private ProgressBar pb_loading;
    /**
     * Built on the first showShare and reused after that.
     */
    private ShareDialog shareDialog;
    /**
     * Set by onSetShareInfo or onPickUpShareInfo; showShare refuses to open while it is null.
     */
    private ShareInfoModel shareInfoModel;
    /**
     * Maps a key to a js callback name and is filled by onAddCallBackMap. answer removes each
     * entry as it uses it, so a callback is answered at most once, and a later answer for the same
     * key does nothing.
     */
    private Map<String, String> callBackMap = new HashMap<>();
    /**
     * Main-looper handler; aliPay posts its result here from its worker thread, so the toast and
     * the WebView call run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_page, container, false);
        initView(view);
        // initData needs the views that initView looks up, so the order matters.
        initData();
        return view;
    }

    private void initView(View view) {
        rl_title = (RelativeLayout) view.findViewById(R.id.rl_title);
        ll_back = (LinearLayout) view.findViewById(R.id.ll_back);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_share = (TextView) view.findViewById(R.id.tv_share);
        pb_loading = (ProgressBar) view.findViewById(R.id.pb_loading);
        wv_page = (WebView) view.findViewById(R.id.wv_page);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole host activity instead of stepping back through the page
                // history.
                getActivity().finish();
            }
        });
        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShare();
            }
        });
        // The served page sees this marker on every request from the app.
        String newUA = wv_page.getSettings().getUserAgentString() + " zendevo zendevo";
        wv_page.getSettings().setUserAgentString(newUA);
        // JavaScript must be on for the javascript: urls that callJs loads to run; DOM storage
        // gives the page its localStorage.
        wv_page.getSettings().setJavaScriptEnabled(true);
        wv_page.getSettings().setDomStorageEnabled(true);
        wv_page.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner that initData showed; onLoadend may already have hidden it.
                pb_loading.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Urls accepted by checkH5Url are handled natively, and returning true keeps the
                // WebView from loading them; any other url returns false and loads in place.
                if (WebviewDelegate.checkH5Url(url)) {
                    // Calls with a query ("kb://v1/...?...") and product links are decoded by
                    // startWebJump; plain routes ("kb://cart") by startWebViewActivty.
                    if (url.contains("?")) {
                        WebviewDelegate.startWebJump(getActivity(), url, WebPageFragment.this);
                    } else {
                        WebviewDelegate.startWebViewActivty(getActivity(), url, null);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void initData() {
        Bundle arguments = getArguments();
        // Without arguments nothing loads, and the title bar keeps its visibility from the layout.
        if (arguments == null) {
            return;
        }
        // getBoolean defaults to false, so the title bar shows only when SHOW_TITLE is set true,
        // as WebViewActivity does.
        rl_title.setVisibility(arguments.getBoolean(SHOW_TITLE) ? View.VISIBLE : View.GONE);
        // A missing or null title gives empty text, which onChangeWebviewTitle can fill later.
        tv_title.setText(arguments.getString(TITLE, ""));
        String url = arguments.getString(URL);
        // A missing or empty url loads nothing and never shows the spinner.
        if (!TextUtils.isEmpty(url)) {
            pb_loading.setVisibility(View.VISIBLE);
            wv_page.loadUrl(url);
        }
    }

    /**
     * Calls the page's function named callback with one argument, a js expression.
     */
    private void callJs(String callback, String argument) {
        // Does nothing without a callback name, which covers the null that answer passes for a key
        // that was never stored.
        if (TextUtils.isEmpty(callback) || wv_page == null) {
            return;
        }
        // The argument is inserted raw: callback "f" with argument "\"0\"" runs javascript:f("0"),
        // so callers quote strings with JSONObject.quote.
        wv_page.loadUrl("javascript:" + callback + "(" + argument + ")");
    }

    /**
     * Answers the callback remembered under key once.
     */
    private void answer(String key, String argument) {
        // remove both fetches the name and forgets it.
        callJs(callBackMap.remove(key), argument);
    }

    private SharedPreferences getStorage() {
        // Uses the application context, so stored values survive this fragment and are shared by
        // every page.
        return AppDelegate.getAppContext().getSharedPreferences("web_storage", Context.MODE_PRIVATE);
    }

    private String decode(String text) {
        try {
            // Decodes percent escapes and turns '+' into a space, so "a%26b+c" becomes "a&b c";
            // every Java platform supports UTF-8, so the fallback is not expected to run.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * The page reports that it has loaded before the WebView does.
     */
    @Override
    public void onLoadend() {
        pb_loading.setVisibility(View.GONE);
    }

    @Override
    public void onAddCallBackMap(String key, String jsCallback) {
        // A second call with the same key replaces the earlier callback, so only the latest is
        // answered.
        callBackMap.put(key, jsCallback);
    }

    /**
     * payType "1" WeChat, "2" Alipay, "3" balance; type is the kind of order ("1" goods, "4"
     * recharge). Alipay and balance answer key_pay_result with "0" (paid) or "1"; a WeChat result
     * arrives in WXPayEntryActivity, which stores it for onResume.
     */
    @Override
    public void onPickUpPay(final String orderId, String payType, String type) {
        // When offline, the page gets no answer at all, only the toast.
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        // Any payType other than "1", "2" or "3" matches no case and does nothing.
        switch (payType) {
            case "1":
                HttpRequest.getRetrofit().payApiCall(orderId, "1", "", ToolUtils.getToken(), ToolUtils.getUid(), type).enqueue(new PayCallback() {
                    @Override
                    void onEnvelope(JSONObject jsonObject) {
                        // Both errno "0" and a data field are required; otherwise errdesc from the
                        // reply is toasted.
                        if (jsonObject.optString("errno").equals("0") && jsonObject.has("data")) {
                            WeChatPayModel wechatModel = new WeChatPayModel(jsonObject.optJSONObject("data"));
                            // WeChat is started only when both parts of its order are present;
                            // otherwise nothing more happens and the page is not answered.
                            if (wechatModel.wechatOrder != null && wechatModel.wechatJS != null) {
                                // The web order keeps WXPayEntryActivity from opening the order list.
                                ZendevoPreferences zendevoPreferences = new ZendevoPreferences(AppDelegate.getAppContext());
                                // Clearing the errno first means onResume acts only on a result
                                // stored after this payment, not on an old one.
                                zendevoPreferences.setWebPayErrno("");
                                zendevoPreferences.setWebOrder(orderId);
                                new WXPayDelegate().weChatPay(getActivity(), wechatModel);
                            }
                        } else {
                            ToolUtils.toast(jsonObject.optString("errdesc"));
                        }
                    }
                });
                break;
            case "2":
                HttpRequest.getRetrofit().alipayForApp(orderId, ToolUtils.getUid(), ToolUtils.getToken(), type).enqueue(new PayCallback() {
                    @Override
                    void onEnvelope(JSONObject jsonObject) {
                        // data holds the order string that aliPay hands to the Alipay SDK.
                        if (jsonObject.optString("errno").equals("0") && !TextUtils.isEmpty(jsonObject.optString("data"))) {
                            aliPay(jsonObject.optString("data"));
                        } else {
                            ToolUtils.toast(jsonObject.optString("errdesc"));
                        }
                    }
                });
                break;
            case "3":
                HttpRequest.getRetrofit().balancePay(orderId, ToolUtils.getUid(), ToolUtils.getToken(), type).enqueue(new PayCallback() {
                    @Override
                    void onEnvelope(JSONObject jsonObject) {
                        // Balance payment finishes on the reply itself: errno "0" counts as paid,
                        // and any other value is reported to the page as "1".
                        boolean paid = jsonObject.optString("errno").equals("0");
                        ToolUtils.toast(paid ? "支付成功" : jsonObject.optString("errdesc"));
                        payFinished(paid);
                    }
                });
                break;
        }
    }

    /**
     * Reads the envelope of a pay call; an unreadable reply or a failed call toasts 支付失败.
     */
    private abstract static class PayCallback implements Callback<ResponseBody> {

        abstract void onEnvelope(JSONObject jsonObject);

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                // A missing response or body ends quietly, with no toast and no answer to the
                // page.
                if (response != null && response.body() != null) {
                    onEnvelope(new JSONObject(response.body().string()));
                }
            } catch (JSONException e) {
                ToolUtils.toast("支付失败");
            } catch (IOException e) {
                ToolUtils.toast("支付失败");
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            ToolUtils.toast("支付失败");
        }
    }

    private void aliPay(final String orderInfo) {
        // The activity is read before the worker starts, because PayTask is built from it on that
        // thread.
        final Activity activity = getActivity();
        // payV2 会阻塞，放在子线程中调用
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PayResult payResult = new PayResult(new PayTask(activity).payV2(orderInfo, true));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only result status "9000", the Alipay SDK's success code, counts as
                        // paid; any other status, a cancel included, answers "1".
                        boolean paid = TextUtils.equals(payResult.getResultStatus(), "9000");
                        ToolUtils.toast(paid ? "支付成功" : "支付失败");
                        payFinished(paid);
                    }
                });
            }
        }).start();
    }

    private void payFinished(boolean paid) {
        // Answers the page with "0" or "1" as a quoted js string, then posts UpdateOrderListEvent
        // for any subscriber.
        answer("key_pay_result", JSONObject.quote(paid ? "0" : "1"));
        EventBus.getDefault().post(new UpdateOrderListEvent());
    }

    /**
     * Back from a WeChat payment: WXPayEntryActivity has stored its result.
     */
    @Override
    public void onResume() {
        super.onResume();
        ZendevoPreferences zendevoPreferences = new ZendevoPreferences(AppDelegate.getAppContext());
        // Acts only when a web order is pending and an errno has been stored since onPickUpPay
        // cleared it; errno "0" counts as paid.
        if (!TextUtils.isEmpty(zendevoPreferences.getWebOrder()) && !TextUtils.isEmpty(zendevoPreferences.getWebPayErrno())) {
            payFinished("0".equals(zendevoPreferences.getWebPayErrno()));
            // Clearing the order makes the check fail on later resumes, so the result is answered
            // once; the errno itself stays stored.
            zendevoPreferences.setWebOrder("");
        }
    }

    @Override
    public void onSetStorage(String key, String data, String callback) {
        getStorage().edit().putString(key, data).apply();
        // The data is saved first, then echoed back to the callback as a quoted js string.
        callJs(callback, JSONObject.quote(data));
    }

    @Override
    public void onGetStorage(String key, String callback) {
        // A key that was never stored answers "".
        callJs(callback, JSONObject.quote(getStorage().getString(key, "")));
    }

    @Override
    public void onRemoveStorage(String key, String callback) {
        // An empty or missing key clears every stored value instead of one.
        if (TextUtils.isEmpty(key)) {
            getStorage().edit().clear().apply();
        } else {
            getStorage().edit().remove(key).apply();
        }
        // The callback always gets an empty js string, whichever branch ran.
        callJs(callback, "\"\"");
    }

    @Override
    public void onChangeWebviewTitle(String title) {
        tv_title.setText(title);
    }

    /**
     * The values arrive still URL-encoded. The share button shows once they are set.
     */
    @Override
    public void onSetShareInfo(String img, String title, String desc, String link) {
        shareInfoModel = new ShareInfoModel();
        // Each value is URL-decoded, for example "a%20b" becomes "a b".
        shareInfoModel.img = decode(img);
        shareInfoModel.title = decode(title);
        shareInfoModel.desc = decode(desc);
        shareInfoModel.link = decode(link);
        // The share button appears only now; showShare still checks for the WeChat app when it is
        // tapped.
        tv_share.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPickUpShareInfo(String img, String title, String desc, String link) {
        // Unlike onSetShareInfo, these values are kept as given, without decoding, and the dialog
        // opens at once.
        shareInfoModel = new ShareInfoModel();
        shareInfoModel.img = img;
        shareInfoModel.title = title;
        shareInfoModel.desc = desc;
        shareInfoModel.link = link;
        showShare();
    }

    @Override
    public void onStartIntent(Intent intent, int requestCode) {
        // Started from the fragment, so this fragment's onActivityResult receives the result and
        // can answer by request code.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onLoadNewWebView(String url) {
        // Only a url is passed, so the new screen starts with an empty title under a visible title
        // bar.
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onSetUserInfo(String uid, String token, String netState, String telphone, String callback) {
        // Sends the given values back as one JSON object with keys uid, token, net_state and
        // telphone.
        callJs(callback, userJson(uid, token, netState, telphone));
    }

    private String userJson(String uid, String token, String netState, String telphone) {
        JSONObject json = new JSONObject();
        // put cannot fail here because every key is a fixed non-null name, and a null value leaves
        // its key out of the object.
        try {
            json.put("uid", uid);
            json.put("token", token);
            json.put("net_state", netState);
            json.put("telphone", telphone);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Only a WebViewActivity closes; the home tab stays.
     */
    @Override
    public void onCloseWebview() {
        if (getActivity() instanceof WebViewActivity) {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_USERINFO) {
            // Answered only when the user did log in.
            UserInfo userInfo = ToolUtils.getUserInfo(new ZendevoPreferences(AppDelegate.getAppContext()));
            // The net state is read at answer time, so the page gets the current state.
            if (CheckLogin.hasLogin() && userInfo != null) {
                answer("key_userinfo", userJson(userInfo.uid, userInfo.token, ToolUtils.getNetState(getContext()), userInfo.telphone));
            }
        } else if (requestCode == REQUEST_EVALUATION) {
            // The page gets the raw result code as a string; for example, RESULT_OK (-1) arrives
            // as "-1".
            answer("key_evaluation", JSONObject.quote(String.valueOf(resultCode)));
        }
    }

    /*
     * 显示分享框
     * */
    private void showShare() {
        // The checks run in order: missing share info first, then a missing WeChat app, each with
        // its own toast.
        if (shareInfoModel == null) {
            ToolUtils.toast("获取分享信息失败");
            return;
        }
        if (!WXPayDelegate.isWXAppInstalled(getContext())) {
            ToolUtils.toast("您还未安装微信客户端");
            return;
        }
        // The listener reads shareInfoModel only when share runs, so the reused dialog always
        // shares the latest info.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(getContext(), new ShareDialog.OnShareListener() {
                @Override
                public void onShare(int type) {
                    share(type);
                }
            });
        }
        // Skips show while the dialog is already open, for example after repeated taps.
        if (shareDialog.isShowing()) {
            return;
        }
        shareDialog.show();
    }

    private void share(final int type) {
        // Context and info are captured before the thread starts, so a later change to
        // shareInfoModel does not affect a share already under way.
        final Context context = getContext();
        final ShareInfoModel info = shareInfoModel;
        // weShare downloads the image, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXPayDelegate.weShare(context, info.img, info.desc, info.title, info.link, type);
            }
        }).start();
    }
}
