/*
 * Sends two kinds of request to the WeChat app through its SDK: a payment built from the order and
 * signature held in WeChatPayModel, and a web-page share card with a downloaded thumbnail. Each
 * call builds its own IWXAPI for the same app id, but only the payment path registers the app and
 * checks that WeChat is installed. Neither call returns a result to its caller; a payment's
 * outcome arrives later in WXPayEntryActivity.onResp.
 */
package com.zendevo.kuaiba.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.wechat.WeChatPayModel;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WXPayDelegate {
    private static final String TAG = "WXPayDelegate";
    private static final int THUMB_SIZE = 150;
    /**
     * WXPayEntryActivity builds its IWXAPI from its own copy of this id, so both values must match
     * for WeChat's reply to be handled.
     */
    private static final String WECHAT_APPID = "YOUR_WECHAT_APP_ID";


    public void weChatPay(Context context,WeChatPayModel weChatPayModel) {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context,WECHAT_APPID);
        // 将该app注册到微信
        msgApi.registerApp(WECHAT_APPID);
        PayReq request=new PayReq();
        // The installed check runs after registerApp, so on a device without WeChat the app is
        // still registered, a toast is shown and nothing is sent.
        if (!msgApi.isWXAppInstalled()) {
            ToolUtils.toast( "您还未安装微信客户端");
            return;
        }
        // wechatOrder and wechatJS are read without null checks, so a model lacking either part
        // throws here before any request is built.
        Log.v(TAG,"  WECHAT_APPID ->  "+WECHAT_APPID+"    prepare_id ->" + weChatPayModel.wechatOrder.prepay_id
                + "   pakagevalue->"+ weChatPayModel.wechatJS._package +"     nonceStr->"+weChatPayModel.wechatJS.nonceStr+"    time->"+weChatPayModel.wechatJS.timeStamp+"    sign-> "+weChatPayModel.wechatJS.paySign);
        request.appId = WECHAT_APPID;
        request.partnerId = weChatPayModel.wechatOrder.mch_id;
        request.prepayId = weChatPayModel.wechatOrder.prepay_id;
        request.packageValue = weChatPayModel.wechatJS._package;
        request.nonceStr = weChatPayModel.wechatJS.nonceStr;
        request.timeStamp = weChatPayModel.wechatJS.timeStamp;
        request.sign = weChatPayModel.wechatJS.paySign;

        // checkArgs only checks the fields locally; its result is logged and the request is sent
        // either way.
        boolean result = request.checkArgs();
        Log.d(TAG,"check arg result :" + result);
        boolean sendReq = msgApi.sendReq(request);
        Log.d(TAG,"Send result :" + sendReq);
    }


	/**
	 * Shares a web page card to WeChat: the card links to shareUrl and shows the image at thumUrl,
	 * which is fetched over the network first.
	 */
	public static void weShare(Context context,String thumUrl,String shareContent, String shareTitle,String shareUrl,int WXType) {
		WXWebpageObject wxWebpageObject = new WXWebpageObject();
		wxWebpageObject.webpageUrl = shareUrl;
		WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
		wxMediaMessage.title = shareTitle;// 标题
		wxMediaMessage.description = shareContent;// 描述
		Bitmap bmp = null;
		// openStream blocks on the network, so this method belongs off the UI thread; there
		// Android raises NetworkOnMainThreadException, which is not an IOException and passes this
		// catch.
		try (InputStream in = new URL(thumUrl).openStream()) {
			bmp = BitmapFactory.decodeStream(in);
			// The bitmap is scaled to a 150x150 thumbnail before the original is recycled. If the
			// download throws IOException or is no image, the message is sent without thumbData.
			if (bmp != null) {
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
						THUMB_SIZE, true);
				bmp.recycle();
				byte[] thumbData = ToolUtils.bmpToByteArray(thumbBmp, true);


				wxMediaMessage.thumbData = thumbData;// 设置缩略图
			}
		} catch (IOException e) {

		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");// transaction
		req.message = wxMediaMessage;// 添加数据
		if (WXType == SendMessageToWX.Req.WXSceneSession) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}else if(WXType == SendMessageToWX.Req.WXSceneTimeline){
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		req.scene = WXType;
		IWXAPI api = WXAPIFactory.createWXAPI(context, WECHAT_APPID);
		api.sendReq(req);
	}

	// 构造一个唯一的字符串用于标识请求
	private static String buildTransaction(String type) {
		// With type "webpage" the result is "webpage" followed by the millisecond count, for
		// example "webpage12345"; a null type yields only the digits.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}



	public static boolean isWXAppInstalled(Context context) {
		if (!WXAPIFactory
				.createWXAPI(context,WECHAT_APPID)
				.isWXAppInstalled()) {
			return false;
		}
		return true;
	}
}
