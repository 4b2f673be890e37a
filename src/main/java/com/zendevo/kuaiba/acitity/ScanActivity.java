/*
 * Barcode scanning screen that keeps the ZXing CaptureActivity behaviour exactly as inherited.
 */
package com.zendevo.kuaiba.acitity;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends CaptureActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
