/*
 * Reads the stored user from app preferences on every call, so a logout or a new login shows up at
 * once. Only a non-null user whose token is neither null nor empty counts as logged in.
 */
package com.zendevo.kuaiba.model;

import android.text.TextUtils;

import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;

/**
 * Logged in means a stored user with a non-empty token.
 */
public class CheckLogin {

    public static boolean hasLogin() {
        UserInfo userInfo = ToolUtils.getUserInfo(new ZendevoPreferences(AppDelegate.getAppContext()));
        return userInfo != null && !TextUtils.isEmpty(userInfo.token);
    }
}
