/*
 * Robolectric tests of how MainActivity starts up. They cover the splash fragment, the five bottom
 * tabs and the page each one shows, the selectTabLive extra, and the storage permission path that
 * goes through the app settings screen. Each test builds a new activity after setUp resets the
 * server through Shop.fresh. The main looper is driven by hand, so posted and delayed work runs
 * only when idle or idleFor is called.
 */
package com.zendevo.kuaiba;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.fragment.CategorizeFragment;
import com.zendevo.kuaiba.fragment.MeFragment;
import com.zendevo.kuaiba.fragment.OrderFragment;
import com.zendevo.kuaiba.fragment.ShopCarFragment;
import com.zendevo.kuaiba.fragment.TableScreenFragment;
import com.zendevo.kuaiba.fragment.WebPageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Resets the server before each test, so one test's users and carts can't reach the next.
        Shop.fresh();
    }

    /**
     * Finds the page a tab is showing: the first visible fragment that is not a
     * TableScreenFragment, or null when there is none.
     */
    private Fragment shown(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && !(fragment instanceof TableScreenFragment)) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void startsWithSplashThenTabsEachShowTheirPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment splash = activity.getSupportFragmentManager().findFragmentByTag("splash");
        assertTrue(splash.isVisible());

        // Moves looper time forward 2600 ms, after which the splash must be hidden and the first
        // tab's web page shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertFalse(splash.isVisible());
        assertTrue(shown(activity) instanceof WebPageFragment);

        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ll_tabs);
        assertEquals(5, tabs.getChildCount());
        Class[] pages = {WebPageFragment.class, CategorizeFragment.class, ShopCarFragment.class, OrderFragment.class, MeFragment.class};
        // Clicks from the last tab back to the first, so every click changes the page, including
        // the final one back to the page shown at start.
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            // The fragment change from the click runs only once the looper idles.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], shown(activity).getClass());
        }
    }

    @Test
    public void selectTabLiveOpensOnTheCart() {
        Intent intent = new Intent().putExtra("selectTabLive", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ShopCarFragment);
    }

    @Test
    public void backFromTheAppSettingsTheSplashChecksStorageAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] storage = TableScreenFragment.STORAGE_GROUP;
        // the user denies the storage prompt, then goes to the app settings from the dialog
        shadowOf(activity).getNextStartedActivityForResult();
        // Delivered with request code 321 and both grants denied, as if the user refused the
        // prompt; the looper run then lets the dialog appear.
        activity.onRequestPermissionsResult(321, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button must start the app details settings screen for a result,
        // and its intent is kept so the result can be sent back.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Permissions are granted before the settings screen returns, and its result is
        // RESULT_CANCELED, so the recheck must look at the permissions themselves rather than the
        // result code.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("权限获取成功", ShadowToast.getTextOfLatestToast());
    }
}
