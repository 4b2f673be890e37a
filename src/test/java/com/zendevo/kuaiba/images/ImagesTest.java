/*
 * Exercises the image chooser and the barcode scanner under Robolectric. setUp registers the
 * Gallery provider under the MediaStore authority and starts ChooseImageActivity with album
 * selection, which at once asks for a gallery pick. pick answers that request with a content uri
 * whose file path Gallery supplies, and the chooser then starts CutImgActivity on that file. Crop
 * results are fed back to the chooser by hand with receiveResult. Gallery keeps its row path and
 * last cursor in static fields shared across cases, so each case sets path before answering a
 * pick.
 */
package com.zendevo.kuaiba.images;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.Shop;
import com.zendevo.kuaiba.acitity.ChooseImageActivity;
import com.zendevo.kuaiba.acitity.CutImgActivity;
import com.zendevo.kuaiba.acitity.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import zendevo.xiaotan.com.widget.view.ChooseImgConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    /** The gallery's side of the pick: the DATA column of the picked image, no row when path is null. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so a case can set the row without reaching the registered provider instance. Null
         * makes query return a cursor with no rows.
         */
        static String path;
        /**
         * The cursor most recently returned, kept so a case can check that its consumer closed it.
         */
        static Cursor last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are whatever projection the caller asks for, so the one-value row fits
            // only a one-column projection; a longer projection makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            last = cursor;
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports image/jpeg, and query ignores the uri, so any picked id maps to
            // the one path.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ChooseImageActivity chooser;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes content resolver queries on MediaStore
        // uris to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ChooseImgConfig config = new ChooseImgConfig();
        config.selectFromAlbum = true;
        Intent start = new Intent().putExtra(ChooseImageActivity.CHOOSECONFIG, config);
        // setup runs the chooser from create through resume. During that run it starts the gallery
        // pick that pick and the no-row case take from the shadow.
        chooser = Robolectric.buildActivity(ChooseImageActivity.class, start).setup().get();
    }

    /** A picture in the cache dir: blue in the middle, red bands left and right. */
    private String picture(int width, int height) throws Exception {
        // Requires width ≥ height; otherwise band is negative and setPixel is called off the left
        // edge. For 300×200, band = 50, so columns 50–249 form a blue 200×200 centre and columns
        // 0–49 and 250–299 stay red. For 80×80, band is 0 and the whole picture is blue.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        int band = (width - height) / 2;
        for (int x = band; x < width - band; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        // Files are named by width, so pictures of different widths do not overwrite each other.
        // JPEG at quality 100 still shifts colours slightly, which is why pixel reads use
        // thresholds.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick_" + width + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Picks the picture in the open gallery; returns the crop screen the chooser starts. */
    private Intent pick(String path) {
        ShadowActivity shadow = shadowOf(chooser);
        // Taking the request removes it from the shadow's queue, so a second pick needs the
        // chooser to have started a new one.
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
        Gallery.path = path;
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CutImgActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen receives the file path from the provider's row, not the content uri.
        assertEquals(path, crop.getStringExtra(ChooseImageActivity.LOCAL_PATH));
        return crop;
    }

    @Test
    public void pickedPictureIsCutToCentredSquareAndReturned() throws Exception {
        Intent crop = pick(picture(300, 200));
        CutImgActivity cut = Robolectric.buildActivity(CutImgActivity.class, crop).setup().get();
        cut.findViewById(R.id.tv_confirm).performClick();
        // Idles the main looper so work posted by the confirm click runs before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChooseImageActivity.ACTIVITY_RESULT_SUCCESS, shadowOf(cut).getResultCode());
        Intent data = shadowOf(cut).getResultIntent();

        String path = data.getStringExtra(ChooseImageActivity.CUT_RESULT_PIC_PATH);
        assertTrue(path.startsWith(cut.getCacheDir().getAbsolutePath()));
        Bitmap square = BitmapFactory.decodeFile(path);
        // The 300×200 picture is cut to its 200×200 centre. Edge columns 3 and 196 lie inside the
        // blue band, so red there would mean the square was off centre.
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        for (int x : new int[]{3, 196}) {
            int pixel = square.getPixel(x, 100);
            assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        }

        // The chooser passes the crop's success code and path on as its own result, then finishes.
        shadowOf(chooser).receiveResult(crop, ChooseImageActivity.ACTIVITY_RESULT_SUCCESS, data);
        assertEquals(ChooseImageActivity.ACTIVITY_RESULT_SUCCESS, shadowOf(chooser).getResultCode());
        assertEquals(path, shadowOf(chooser).getResultIntent().getStringExtra(ChooseImageActivity.CUT_RESULT_PIC_PATH));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void tooSmallPictureReopensGalleryAndBackClosesChooser() throws Exception {
        Intent crop = pick(picture(80, 80));
        CutImgActivity cut = Robolectric.buildActivity(CutImgActivity.class, crop).setup().get();
        // The 80×80 picture is refused during setup, before any tap: the crop screen sets
        // PIC_TOO_SMALL and finishes.
        assertEquals(ChooseImageActivity.ACTIVITY_RESULT_PIC_TOO_SMALL, shadowOf(cut).getResultCode());
        assertTrue(cut.isFinishing());
        shadowOf(chooser).receiveResult(crop, ChooseImageActivity.ACTIVITY_RESULT_PIC_TOO_SMALL, null);
        assertEquals("您选择的图片尺寸太小", ShadowToast.getTextOfLatestToast());
        // After the too-small toast the chooser stays open and starts a new gallery pick, which
        // the second call to pick consumes.
        assertFalse(chooser.isFinishing());

        crop = pick(picture(300, 200));
        cut = Robolectric.buildActivity(CutImgActivity.class, crop).setup().get();
        // Back on the crop screen returns CANCEL, and the chooser closes on that result.
        cut.onBackPressed();
        assertEquals(ChooseImageActivity.ACTIVITY_RESULT_CANCEL, shadowOf(cut).getResultCode());
        shadowOf(chooser).receiveResult(crop, ChooseImageActivity.ACTIVITY_RESULT_CANCEL, null);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void pickThatTheGalleryHasNoRowForStartsNoCropAndClosesTheCursor() {
        ShadowActivity shadow = shadowOf(chooser);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        Gallery.path = null;
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // With an empty cursor, the chooser starts nothing for result and still closes the cursor
        // it was given.
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(Gallery.last.isClosed());
    }

    @Test
    public void scanScreenOpensOnTheCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the camera permission up front and registers two cameras: front-facing at id 0
        // and back-facing at id 1.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        DecoratedBarcodeView view = (DecoratedBarcodeView) scan.findViewById(
                com.google.zxing.client.android.R.id.zxing_barcode_scanner);
        assertTrue(view.isShown());
        // Passes only once camera 1, the back-facing one, has been opened.
        Shop.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
    }
}
