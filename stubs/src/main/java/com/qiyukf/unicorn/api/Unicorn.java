// Stand-in for the Qiyu Unicorn customer-service SDK, which no registry serves: only the members this app calls.
package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer service entry. Until init is called the service is not available and every call does
 * nothing; after it, openServiceActivity opens ServiceStandInActivity, the stand-in service screen.
 */
public class Unicorn {
    private static Context appContext;
    private static YSFUserInfo userInfo;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isServiceAvailable() {
        return appContext != null;
    }

    public static boolean setUserInfo(YSFUserInfo info) {
        if (!isServiceAvailable()) {
            return false;
        }
        userInfo = info;
        return true;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        if (!isServiceAvailable()) {
            return;
        }
        Intent intent = new Intent(context, ServiceStandInActivity.class);
        intent.putExtra(ServiceStandInActivity.EXTRA_TITLE, title);
        if (source != null) {
            intent.putExtra(ServiceStandInActivity.EXTRA_SOURCE_TITLE, source.title);
        }
        if (userInfo != null) {
            intent.putExtra(ServiceStandInActivity.EXTRA_USER_NAME, realName(userInfo.data));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // The user data is a JSON array of {key, value} items; the shown name is the "real_name" item.
    private static String realName(String data) {
        if (data == null) {
            return null;
        }
        try {
            JSONArray items = new JSONArray(data);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if ("real_name".equals(item.optString("key"))) {
                    return item.optString("value");
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }
}
