/*
 * onCreate binds the views before initData, because initData may end the activity at once or put
 * the crop into iv_cut. The crop stays in the bitmap field, and saveSquare later writes that same
 * bitmap and returns its path.
 */
package com.zendevo.kuaiba.acitity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;

import com.zendevo.kuaiba.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片: shows the picture at ChooseImageActivity.LOCAL_PATH; "确定" cuts its centred square,
 * saves it in the cache dir and returns ACTIVITY_RESULT_SUCCESS with the file path under
 * CUT_RESULT_PIC_PATH. A picture whose shorter side is below MIN_SIZE (or that cannot be read)
 * returns ACTIVITY_RESULT_PIC_TOO_SMALL at once; back returns ACTIVITY_RESULT_CANCEL.
 */
public class CutImgActivity extends BaseActivity {

    /**
     * Measured in pixels on the shorter side of the stored picture.
     */
    private static final int MIN_SIZE = 100;

    private ImageView iv_cut;
    private Bitmap bitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_img);
        initView();
        initData();
    }

    private void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the arrow also returns the cancel result.
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("裁剪图片");
        iv_cut = (ImageView) findViewById(R.id.iv_cut);
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSquare();
            }
        });
    }

    private void initData() {
        String path = getIntent().getStringExtra(ChooseImageActivity.LOCAL_PATH);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, so a picture that is too small is rejected before its pixels are
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.min(options.outWidth, options.outHeight);
        if (side < MIN_SIZE) {
            setResult(ChooseImageActivity.ACTIVITY_RESULT_PIC_TOO_SMALL);
            finish();
            return;
        }
        Bitmap source = BitmapFactory.decodeFile(path);
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 1200x800 picture size is 800 and the offsets are (1200-800)/2 = 200 and 0, so the
        // crop covers columns 200 to 999 and every row.
        bitmap = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        iv_cut.setImageBitmap(bitmap);
    }

    private void saveSquare() {
        // The timestamp gives each save its own file name in the cache dir.
        File file = new File(getCacheDir(), "cut_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Written as JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            // On a write error the screen stays open with no result set, so the user can try
            // again.
            e.printStackTrace();
            ToolUtils.toast("图片保存失败");
            return;
        }
        Intent data = new Intent();
        data.putExtra(ChooseImageActivity.CUT_RESULT_PIC_PATH, file.getAbsolutePath());
        setResult(ChooseImageActivity.ACTIVITY_RESULT_SUCCESS, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(ChooseImageActivity.ACTIVITY_RESULT_CANCEL);
        finish();
    }
}
