package zendevo.xiaotan.com.data.wechat;

import org.json.JSONObject;

/**
 * The WeChat payment parameters of the pay call's data: the unified order ("wechatOrder") and the
 * signed client parameters ("wechatJS"). A part that is absent stays null.
 */
public class WeChatPayModel {
    public WechatOrder wechatOrder;
    public WechatJS wechatJS;

    public WeChatPayModel(JSONObject obj) {
        if (obj != null) {
            JSONObject order = obj.optJSONObject("wechatOrder");
            if (order != null) {
                wechatOrder = new WechatOrder(order);
            }
            JSONObject js = obj.optJSONObject("wechatJS");
            if (js != null) {
                wechatJS = new WechatJS(js);
            }
        }
    }

    public static class WechatOrder {
        public String mch_id;
        public String prepay_id;

        public WechatOrder(JSONObject obj) {
            mch_id = obj.optString("mch_id");
            prepay_id = obj.optString("prepay_id");
        }
    }

    public static class WechatJS {
        public String _package;
        public String nonceStr;
        public String timeStamp;
        public String paySign;

        public WechatJS(JSONObject obj) {
            _package = obj.optString("package");
            nonceStr = obj.optString("nonceStr");
            timeStamp = obj.optString("timeStamp");
            paySign = obj.optString("paySign");
        }
    }
}
