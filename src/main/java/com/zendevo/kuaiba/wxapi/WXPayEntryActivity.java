/*
 * Receives WeChat's callback after a payment started by WXPayDelegate, shows a success or failure
 * toast, stores the outcome in ZendevoPreferences and may open a follow-up web page before
 * closing. handleIntent decodes the intent and calls onResp, both when the activity is first
 * created and when a running instance is relaunched through onNewIntent.
 */
package com.zendevo.kuaiba.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.BaseActivity;
import com.zendevo.kuaiba.model.WebviewDelegate;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	
	private static final String TAG = "WXPayEntryActivity";
	private static final String WECHAT_APPID = "YOUR_WECHAT_APP_ID";
	
    private IWXAPI api;
    private ZendevoPreferences zendevoPreferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.pay_result);
    	
        zendevoPreferences = new ZendevoPreferences(AppDelegate.getAppContext());
        
    	api = WXAPIFactory.createWXAPI(this, WECHAT_APPID);
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        api.handleIntent(intent, this);
	}


	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG,"onPayFinish, errCode = " + resp.errCode + " ////////////////  " + resp.errStr);
        // Responses of other types leave the activity open, because finish is only called inside
        // this branch.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
				ToolUtils.toast("支付成功");

				if (!TextUtils.isEmpty(zendevoPreferences.getPinTuanPay())) {
					WebviewDelegate.startWebViewActivty(this,
							"https://shop.example/wx.php/Active/pintuanSuccess?id=" + zendevoPreferences.getPinTuanPay(), null);

				}
				// The stored errno is "0" after success and "1" after any other result code, a
				// user cancel included.
				zendevoPreferences.setWebPayErrno("0");

			}else {
				ToolUtils.toast("支付失败");
				zendevoPreferences.setWebPayErrno("1");

			}

			// The pin-tuan id is read here before it is cleared below, so after a pin-tuan payment
			// the order list is not opened; it opens only when neither a web order nor a pin-tuan
			// id is stored.
			if (TextUtils.isEmpty(zendevoPreferences.getWebOrder()) && TextUtils.isEmpty(zendevoPreferences.getPinTuanPay())) {
				WebviewDelegate.startWebViewActivty(this, "kb://order/", null);
			}
			zendevoPreferences.setPinTuanPay("");
			finish();
        }
	}
}
