/*
 * Static helpers that take their Context from AppDelegate.getAppContext(), so the ones that use it
 * only work once the Application's onCreate has run. The user helpers read the stored JSON again
 * on each call through a fresh ZendevoPreferences, so nothing is cached and a logout is seen at
 * once. The network, toast, unit, status-label, time and bitmap helpers share no state.
 */
package zendevo.xiaotan.com.data.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;

/**
 * Small static helpers: the logged-in user, network state, toasts and formatting.
 */
public class ToolUtils {

    /**
     * The stored user, or null when nobody is logged in.
     */
    public static UserInfo getUserInfo(ZendevoPreferences zendevoPreferences) {
        String userInfo = zendevoPreferences.getUserInfo();
        // An absent key also reads back as "", so a record that was never set and one that was
        // cleared both mean logged out.
        if (TextUtils.isEmpty(userInfo)) {
            return null;
        }
        try {
            return new UserInfo(new JSONObject(userInfo));
        } catch (JSONException e) {
            // Stored text that is not a JSON object is treated as logged out rather than thrown.
            return null;
        }
    }

    /**
     * The logged-in user's token; "" when logged out.
     */
    public static String getToken() {
        UserInfo userInfo = getUserInfo(new ZendevoPreferences(AppDelegate.getAppContext()));
        // A missing user and a null field both give "", never null.
        if (userInfo == null || userInfo.token == null) {
            return "";
        }
        return userInfo.token;
    }

    /**
     * The logged-in user's id; "" when logged out.
     */
    public static String getUid() {
        UserInfo userInfo = getUserInfo(new ZendevoPreferences(AppDelegate.getAppContext()));
        if (userInfo == null || userInfo.uid == null) {
            return "";
        }
        return userInfo.uid;
    }

    /**
     * A value of the application's manifest meta-data (server_url, home_url).
     */
    public static String getMetaData(String key) {
        Context context = AppDelegate.getAppContext();
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppDelegate.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "mobile" or "none" for the web page.
     */
    public static String getNetState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Every connected type other than Wi-Fi, such as Ethernet, reports "mobile".
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return "mobile";
    }

    /**
     * A short toast; an empty text shows nothing.
     */
    public static void toast(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(AppDelegate.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastNetError() {
        toast("网络不给力，请稍后再试");
    }

    public static int dp2px(float dp) {
        float density = AppDelegate.getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5 + 0.5
        // = 5 px, where plain truncation would give 4.
        return (int) (dp * density + 0.5f);
    }

    /**
     * The label of an order's process_status, as the order list shows it.
     */
    public static String getOrderState(String processStatus) {
        // Null and any code not listed, such as "14", give "".
        if (processStatus == null) {
            return "";
        }
        // The string switch matches by equals, so "01" or " 1" fall through to "".
        switch (processStatus) {
            case "1":
                return "未支付";
            case "2":
                return "已支付";
            case "3":
                return "配送中";
            case "4":
                return "已申请退款";
            case "5":
                return "已完成退款";
            case "6":
                return "已驳回退款";
            case "7":
                return "已确认收货";
            case "8":
                return "已申请退货";
            case "9":
                return "已同意退货";
            case "10":
                return "用户已提交物流信息";
            case "11":
                return "退货已驳回";
            case "12":
                return "退货办理中";
            case "13":
                return "已完成退货";
            case "15":
                return "订单未创建";
            case "16":
                return "订单已过期";
        }
        return "";
    }

    /**
     * A Unix time in seconds as "yyyy-MM-dd HH:mm:ss"; any other text is returned as it is.
     */
    public static String convertTime(String time) {
        long seconds;
        try {
            // Long.parseLong also throws NumberFormatException for null, so null and text such as
            // "1.5" come back unchanged.
            seconds = Long.parseLong(time);
        } catch (NumberFormatException e) {
            return time;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Seconds are turned into milliseconds. The result is in the device's default time zone,
        // because the locale does not set a zone, so 0 prints as midnight only on a device set to
        // UTC.
        return format.format(new Date(seconds * 1000));
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the whole image is encoded into
        // memory.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling comes after compression because the pixels are still needed until then; the
        // caller must not draw the bitmap afterwards.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
