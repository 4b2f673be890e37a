/*
 * Shows the goods' HTML detail page in a WebView. When the host calls getGoodsDetailModel, it
 * appends the activity's goods id to a server URL, adds a group-buy marker for
 * GroupBuyDetailActivity, and loads the page once. onPriceUpdate does nothing here.
 */
package com.zendevo.kuaiba.fragment.gooddetails;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.BaseGoodsDetailActivity;
import com.zendevo.kuaiba.acitity.GroupBuyDetailActivity;
import com.zendevo.kuaiba.model.GoodsDetailModel;
import com.zendevo.kuaiba.model.interfaces.onGoodsDetailGet;

import zendevo.xiaotan.com.netlib.HttpRequest;

public class GoodsInfoWebFragment extends Fragment implements onGoodsDetailGet {
    public WebView wv_detail;
    /**
     * Keeps ending in "gid=" until the first load; getGoodsDetailModel uses that suffix to load
     * only once per fragment.
     */
    String url = HttpRequest.getServerUrl() + "wx.php/About/app_good_detail?gid=";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_item_info_web, null);
        initWebView(inflate);
        return inflate;
    }

    public void initWebView(View inflate) {
        wv_detail = (WebView) inflate.findViewById(R.id.wv_detail);
        // Appends two extra tokens to the default user agent that is sent with every page request.
        String newUA = wv_detail.getSettings().getUserAgentString() + " zendevo zendevo";
        wv_detail.getSettings().setUserAgentString(newUA);
        wv_detail.getSettings().setSupportZoom(false); //设置是否可缩放
        wv_detail.getSettings().setJavaScriptEnabled(true);
        wv_detail.getSettings().setDomStorageEnabled(true);
        wv_detail.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // Any SSL error cancels that load instead of continuing.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets links open inside this WebView rather than being handed to
                // another app.
                return false;
            }
        });
    }

    @Override
    public void getGoodsDetailModel() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseGoodsDetailActivity) {
            if(url.endsWith("gid=")){
                BaseGoodsDetailActivity goodsDetailActivity = (BaseGoodsDetailActivity) activity;
                url = url + goodsDetailActivity.getID();
                if (goodsDetailActivity instanceof GroupBuyDetailActivity) {
                    // Example: goods id 12 under a group-buy screen gives
                    // "...app_good_detail?gid=12&from=pintuan".
                    url += "&from=pintuan";
                }
                // wv_detail is set in onCreateView, so this call needs the fragment's view to
                // exist already.
                wv_detail.loadUrl(url);
            }

        }
    }

    @Override
    public void onPriceUpdate(GoodsDetailModel.price_system price_system) {

    }
}
