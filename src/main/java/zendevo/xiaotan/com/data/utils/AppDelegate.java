package zendevo.xiaotan.com.data.utils;

import android.app.Application;
import android.content.Context;

import com.qiyukf.unicorn.api.Unicorn;

/**
 * The Application class. Keeps the application context for the helpers and screens that have no
 * Context of their own, and starts the customer-service SDK.
 */
public class AppDelegate extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // 初始化客服
        Unicorn.init(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
