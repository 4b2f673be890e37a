package com.zendevo.kuaiba.acitity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens. It adds nothing yet; subclasses override the lifecycle
 * methods as they need.
 */
public class BaseActivity extends AppCompatActivity {
}
