/*
 * Lets the user pick a gallery image, sends it to CutImgActivity for cropping, and passes the crop
 * result back to its own caller. onCreate opens the gallery only when the ChooseImgConfig extra
 * has selectFromAlbum set; onActivityResult turns the picked Uri into a file path and starts the
 * crop with that path and the config. A success result from the crop is forwarded as it is, a
 * too-small result reopens the gallery, and every other result finishes the activity.
 */
package com.zendevo.kuaiba.acitity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.widget.view.ChooseImgConfig;

import com.zendevo.kuaiba.R;

/**
 * 选择图片
 */
public class ChooseImageActivity extends BaseActivity {

    /**
     * Custom result codes: results coming back from the crop screen are matched against these in
     * onActivityResult, and the caller receives ACTIVITY_RESULT_SUCCESS or ACTIVITY_RESULT_CANCEL.
     */
    public static final int ACTIVITY_RESULT_CANCEL = 34951;             // 取消
    public static final int ACTIVITY_RESULT_SUCCESS = 34952;            // 选择成功
    public static final int ACTIVITY_RESULT_PIC_TOO_SMALL = 34953;      // 图片太小
    public static final int ACTIVITY_RESULT_RECHOOSE = 34960;           // 重新选择
    public static final String ACTIVITY_RESULT_PATH_ARRAY = "activity_result_path_array";   // 结果中 文件列表对应的key

    /**
     * Request codes for startActivityForResult; _1 is used for the gallery and _3 for the crop.
     */
    public static final int NEW_ACTIVITY_RESULT_CODE_1 = 1001;          // 发起请求，从相册选择
    public static final int NEW_ACTIVITY_RESULT_CODE_2 = 1002;
    public static final int NEW_ACTIVITY_RESULT_CODE_3 = 1003;          // 发起裁剪请求

    /**
     * Bundle keys under which the crop screen receives the picked path and the config.
     */
    public static final String LOCAL_PATH = "local_path";               // 本地图片路径
    public static final String CHOOSECONFIG = "choose_config";          // 配置信息

    public static final String CUT_RESULT_PIC_PATH = "cut_result_pic_path";  //裁切结果图片的path对应的key

    private ChooseImgConfig mChooseImgConfig;

    private Context mContext;

    private boolean ifFinish = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_img_activity);

        Intent intent = getIntent();
        // Without this extra the config stays null and no gallery is opened.
        if (intent.hasExtra(CHOOSECONFIG)) {
            mChooseImgConfig = (ChooseImgConfig) intent
                    .getSerializableExtra(CHOOSECONFIG);
        }

        // 如果flag 为从相册选择,则开始选择
        if (mChooseImgConfig != null && mChooseImgConfig.selectFromAlbum) {
            Intent albumIntent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(albumIntent, NEW_ACTIVITY_RESULT_CODE_1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful gallery pick that carries data takes this branch.
        if (requestCode == NEW_ACTIVITY_RESULT_CODE_1
                && resultCode == RESULT_OK && data != null) {
            // 相册选择返回，取图片路径

            Uri uri = data.getData();
            String[] proj = {MediaStore.Images.Media.DATA};
            // The DATA column gives a file path that CutImgActivity can open. The cursor is closed
            // after processImage, since starting the crop activity does not block. No cursor, no
            // row or no DATA column gives an empty path, which starts nothing.
            Cursor cursor = this.getContentResolver().query(uri, proj, null,
                    null, null);
            String imgPath = null;
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(proj[0]) >= 0) {
                imgPath = cursor.getString(cursor.getColumnIndex(proj[0]));
            }

            processImage(imgPath);
            if (cursor != null) {
                cursor.close();
            }
        }else if (resultCode == ACTIVITY_RESULT_SUCCESS && data != null) {
            // 从二级页面返回的裁切后的图片文件，回传头像图片路径
            String path = data.getStringExtra(CUT_RESULT_PIC_PATH);
            Log.v("zdxregister", " avatar path ->  " + path);
            // Matched on the result code alone, whatever the request; the crop Intent is passed on
            // unchanged, so the caller reads the path under CUT_RESULT_PIC_PATH.
            setResult(ACTIVITY_RESULT_SUCCESS, data);
            finish();

        } else if (ACTIVITY_RESULT_PIC_TOO_SMALL == resultCode) {
            // 图片太小 重新选择，toast
            Toast.makeText(AppDelegate.getAppContext(), "您选择的图片尺寸太小", Toast.LENGTH_SHORT).show();


            // Instead of finishing, the gallery is opened again so the user can choose another
            // image.
            Intent img_intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(img_intent, NEW_ACTIVITY_RESULT_CODE_1);

        }else if (ACTIVITY_RESULT_CANCEL == resultCode) {
            // finish
            finish();

        } else {
            // Leaving the gallery without a choice gives RESULT_CANCELED, which lands here and
            // ends the activity without setting a result.
            finish();
        }
    }

    /**
     * 选择图片之后， 需要对其进行裁剪
     * @param imgPath 原图路径
     */
    private void processImage(String imgPath) {
        // A null or empty path starts nothing and leaves the activity open.
        if (!TextUtils.isEmpty(imgPath)) {
            Intent intent = new Intent();
            intent.setClass(this, CutImgActivity.class);
            Bundle b = new Bundle();
            if (mChooseImgConfig != null) {
                b.putSerializable(CHOOSECONFIG, mChooseImgConfig);
            }
            b.putString(LOCAL_PATH, imgPath);
            intent.putExtras(b);
            startActivityForResult(intent, NEW_ACTIVITY_RESULT_CODE_3);
        }
    }


    /**
     * photo path array
     *
     * @param strPaths 图片路径
     */
    private void setActivityRsult(String strPaths) {
        if (!TextUtils.isEmpty(strPaths)) {// picture
            Intent intent = new Intent();
            intent.putExtra(ACTIVITY_RESULT_PATH_ARRAY, strPaths);
            setResult(ACTIVITY_RESULT_SUCCESS, intent);
        } else {
            setResult(ACTIVITY_RESULT_CANCEL);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets ACTIVITY_RESULT_CANCEL before finishing so the caller sees a cancel; the key
        // is still passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setResult(ACTIVITY_RESULT_CANCEL);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
