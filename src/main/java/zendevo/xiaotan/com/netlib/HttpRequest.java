package zendevo.xiaotan.com.netlib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import zendevo.xiaotan.com.data.utils.ToolUtils;

/**
 * Holds the single Retrofit service of the app. The server address is the manifest
 * meta-data "server_url" of the application. Callbacks run on the main thread.
 */
public class HttpRequest {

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
        return ToolUtils.getMetaData("server_url");
    }

    /** Runs the callbacks on the main thread, as Retrofit does on a device. */
    private static class MainThreadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    }
}
