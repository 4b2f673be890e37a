package com.zendevo.kuaiba.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.model.PermissionChangeEvent;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * Splash fragment. 2500 ms after creation it hands permission handling to MainActivity, or posts
 * an EventBus event when the host is another activity.
 */
public class TableScreenFragment extends Fragment {
    public static final String PERMISSION_KEY = "permission_key";
    /**
     * Index 1 is READ_EXTERNAL_STORAGE. That entry alone decides whether storage is treated as
     * granted.
     */
    public static final String[] STORAGE_GROUP = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int SPLASH_FINISH = 10;
    private static final String[] ALL_NEEDED = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};
    // 启动页延时结束
    private Handler mHandler = new MyHandler(this);


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timer starts before the permission request, so the splash ends on schedule even
        // while the system dialog is showing.
        mHandler.sendEmptyMessageDelayed(SPLASH_FINISH, 2500);
        // 开机请求权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&ContextCompat.checkSelfPermission(getContext(),STORAGE_GROUP[1])!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},MainActivity.REQUEST_STORAGE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tablescreen,container,false);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * 界面初始化完成，开始申请
     */
    private void onSplashFinish(boolean isFirstLogin) {
        // 移除未处理的消息
        if (mHandler != null) {
            // Clears any queued SPLASH_FINISH so the hand-off runs once per delivered message.
            mHandler.removeCallbacksAndMessages(null);
        }

        // The direct call needs a MainActivity host. Any other host, or a detached fragment, falls
        // back to a broadcast.
        if(getActivity() != null && getActivity() instanceof  MainActivity){
            // 通知主界面处理权限
            ((MainActivity)getActivity()).processPermission(new PermissionChangeEvent());
        }else{
            EventBus.getDefault().post(new PermissionChangeEvent());
        }
    }

    /**
     * Static with a WeakReference, so the 2.5 s delayed message does not keep a finished fragment
     * alive. If the fragment has been collected, the message does nothing.
     */
    private static class MyHandler extends Handler {

        private WeakReference<TableScreenFragment> mRef;

        public MyHandler(TableScreenFragment fragment) {
            mRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TableScreenFragment fragment = mRef.get();
            if (msg.what == SPLASH_FINISH) {
                Log.v("zdx", " handler  ----- SPLASH_FINISH ");
                if (fragment != null) {
                    fragment.mHandler.removeMessages(SPLASH_FINISH);
                    fragment.onSplashFinish(true);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("zdx","  fragment onresult     requestCode-> " + requestCode + "  resultCode-> " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Acts on the storage request 321 and on the return from the settings screen (123) on
        // API 23+. If read storage is now granted it shows a toast, otherwise the settings dialog.
        if((requestCode == MainActivity.REQUEST_STORAGE || requestCode == 123) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), STORAGE_GROUP[1])== PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "权限获取成功", Toast.LENGTH_SHORT).show();
            } else {
                showDialogTipUserGoToAppSettting();
            }
        }
    }

    /**
     * 提示用户去应用设置界面手动开启权限
     */
    private void showDialogTipUserGoToAppSettting() {

        // Not cancelable, so the user must pick a button. "取消" simply closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle("存储权限不可用").setMessage("请在-应用设置-权限-中，允许使用存储权限来保存用户数据")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }

    // 跳转到当前应用的设置界面
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI opens this app's own details page. It is launched with request code
        // 123.
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent,123);
    }


}
