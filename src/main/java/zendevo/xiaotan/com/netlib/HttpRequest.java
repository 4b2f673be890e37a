package zendevo.xiaotan.com.netlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import zendevo.xiaotan.com.data.utils.AppDelegate;

/**
 * Holds the single Retrofit service of the app. The server address is the manifest
 * meta-data "server_url" of the application. Callbacks run on the main thread.
 */
public class HttpRequest {

    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:18080/";

    private static ApiService apiService;

    public static synchronized ApiService getRetrofit() {
        if (apiService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getServerUrl())
                    .callbackExecutor(new MainThreadExecutor())
                    .build();
            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }

    public static String getServerUrl() {
        String url = null;
        try {
            Context context = AppDelegate.getAppContext();
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                url = info.metaData.getString("server_url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (url == null || url.length() == 0) {
            url = DEFAULT_SERVER_URL;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /** Runs the callbacks on the main thread, as Retrofit does on a device. */
    private static class MainThreadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    }
}
