package zendevo.xiaotan.com.data.utils.pref;

import android.content.Context;
import android.content.SharedPreferences;

import zendevo.xiaotan.com.data.utils.AppDelegate;

/**
 * The app's stored values: the logged-in user and the state of a WeChat payment started from a
 * web page (recharge order, group-buy order, last result).
 */
public class ZendevoPreferences {
    private static final String PREF_NAME = "zendevo_prefs";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_WEB_ORDER = "web_order";
    private static final String KEY_PIN_TUAN_PAY = "pin_tuan_pay";
    private static final String KEY_WEB_PAY_ERRNO = "web_pay_errno";

    private SharedPreferences sp;

    public ZendevoPreferences() {
        this(AppDelegate.getAppContext());
    }

    public ZendevoPreferences(Context context) {
        sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The user record as JSON text (UserInfo.toJSON()); "" logs out.
     */
    public void setUserInfo(String userInfo) {
        sp.edit().putString(KEY_USER_INFO, userInfo).apply();
    }

    public String getUserInfo() {
        return sp.getString(KEY_USER_INFO, "");
    }

    public void setWebOrder(String orderId) {
        sp.edit().putString(KEY_WEB_ORDER, orderId).apply();
    }

    public String getWebOrder() {
        return sp.getString(KEY_WEB_ORDER, "");
    }

    public void setPinTuanPay(String id) {
        sp.edit().putString(KEY_PIN_TUAN_PAY, id).apply();
    }

    public String getPinTuanPay() {
        return sp.getString(KEY_PIN_TUAN_PAY, "");
    }

    public void setWebPayErrno(String errno) {
        sp.edit().putString(KEY_WEB_PAY_ERRNO, errno).apply();
    }

    public String getWebPayErrno() {
        return sp.getString(KEY_WEB_PAY_ERRNO, "");
    }
}
