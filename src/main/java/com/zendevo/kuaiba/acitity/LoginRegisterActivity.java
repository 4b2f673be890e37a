/*
 * Logs a user in or registers one from a phone number and a password. onCreate fixes the mode
 * once, and initView labels the title and the button to match. The button runs submit, which
 * checks the fields and the network and then sends one asynchronous request. The callback either
 * saves the user and closes the screen or shows the server's error text.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.model.UpdateUserView;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录 / 注册. Extra "login_tag": 0 logs in, 1 or 2 registers. On success the user is stored,
 * UpdateUserView is posted and the result is 101 (login) or 102 (register). Callers that pass
 * "intercept" come back to the screen that needed the login, which finishing does.
 */
public class LoginRegisterActivity extends BaseActivity {

    private static final String TAG = "LoginRegisterActivity";
    public static final int RESULT_LOGIN = 101;
    public static final int RESULT_REGISTER = 102;

    private EditText et_phone;
    private EditText et_password;
    private TextView tv_submit;

    /**
     * Any nonzero login_tag selects register, so a tag of 3 also registers, and a missing extra
     * (default 0) logs in.
     */
    private boolean isRegister = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        isRegister = getIntent().getIntExtra("login_tag", 0) != 0;
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(isRegister ? "注册" : "登录");
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_password = (EditText) findViewById(R.id.et_password);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_submit.setText(isRegister ? "注册" : "登录");
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Sends login or register with the typed phone and password.
     */
    private void submit() {
        String phone = et_phone.getText().toString().trim();
        // Only the phone is trimmed, so "  " as a phone counts as empty, while a password's spaces
        // are sent as typed.
        String password = et_password.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToolUtils.toast("请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToolUtils.toast("请输入密码");
            return;
        }
        // The field checks come first, so empty fields show their own hint even when offline.
        if (!ToolUtils.isNetworkConnected()) {
            ToolUtils.toastNetError();
            return;
        }
        Call<ResponseBody> call = isRegister ? HttpRequest.getRetrofit().register(phone, password)
                : HttpRequest.getRetrofit().login(phone, password);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit gives a null body for non-2xx replies, so those end here silently, with
                // no toast and the screen left open.
                if (response != null && response.body() != null) {
                    try {
                        // string() reads the whole body once and can throw IOException while
                        // reading.
                        JSONObject json = new JSONObject(response.body().string());
                        Log.v(TAG, "login/register " + json.toString());
                        // optString turns a numeric 0 into "0" and a missing errno into "", so
                        // only a zero errno counts as success.
                        if (json.optString("errno").equals("0")) {
                            UserInfo userInfo = new UserInfo(json.optJSONObject("data"));
                            // The user is saved before UpdateUserView is posted, so a subscriber
                            // that reads the preferences on that event finds the new user.
                            new ZendevoPreferences(AppDelegate.getAppContext()).setUserInfo(userInfo.toJSON());
                            EventBus.getDefault().post(new UpdateUserView());
                            // The result is set before finish so the caller's onActivityResult
                            // receives 101 or 102.
                            setResult(isRegister ? RESULT_REGISTER : RESULT_LOGIN);
                            finish();
                        } else {
                            ToolUtils.toast(json.optString("errdesc"));
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged, and the screen stays open.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures such as timeouts land here rather than in onResponse.
                ToolUtils.toastNetError();
            }
        });
    }
}
