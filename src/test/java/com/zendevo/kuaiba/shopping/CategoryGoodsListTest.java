/*
 * Robolectric tests that drive the main screen's category tab, the category goods list and the
 * search screen, asserting on the views shown and on the intents that taps start. Started screens
 * are not launched. Each test reads the next started intent from the activity's shadow and checks
 * its component and extras. Content that arrives over the network is awaited with Shop.waitFor and
 * a condition lambda. The static helpers find and tapRow advance the main looper before searching
 * the view tree, and GoodsDetailTest reuses them.
 */
package com.zendevo.kuaiba.shopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.Shop;
import com.zendevo.kuaiba.acitity.CategoryProductActvity;
import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.acitity.SearchProductActivity;
import com.zendevo.kuaiba.fragment.CategorizeFragment;
import com.zendevo.kuaiba.model.WebviewDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryGoodsListTest {

    @Before
    public void setUp() {
        // Runs before each test, so each test begins after a call to Shop.fresh.
        Shop.fresh();
    }

    /** Runs a layout pass, then finds the view showing exactly this text (null when none). */
    static View find(View root, String text) {
        // Runs main-looper tasks due within the next 50 ms of simulated time, so that posted
        // layout or binding work lands before the tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return Shop.find(root, text);
    }

    /** Taps the row (the list item or child category) holding the text. */
    static void tapRow(View root, String text) {
        // Whatever find returns is passed straight on, so the text must already be on screen once
        // the 50 ms idle is over.
        Shop.tap(find(root, text));
    }

    /**
     * Returns the first CategorizeFragment attached to the support fragment manager, or null while
     * none is attached. Tests call it again inside wait conditions because the fragment can appear
     * only after the intent has been handled.
     */
    private CategorizeFragment categoryTab(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CategorizeFragment) {
                return (CategorizeFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void categoryLinkSelectsItsTabAndAChildOpensItsGoods() throws Exception {
        // setup() takes the activity through create, start and resume, and the controller is kept
        // so that a new intent can be delivered later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Routing the category link makes the activity start an intent, which the shadow records
        // instead of launching.
        WebviewDelegate.startWebViewActivty(activity, "kb://category/id=3", null);
        // The recorded intent is handed back to the same MainActivity through newIntent, so the
        // link is handled by the running screen.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        // The && chain evaluates the view lookup only once the fragment and its view exist. Four
        // children in tools mean the category list has loaded.
        Shop.waitFor(() -> categoryTab(activity) != null && categoryTab(activity).getView() != null
                && ((ViewGroup) categoryTab(activity).getView().findViewById(R.id.tools)).getChildCount() == 4);
        View tab = categoryTab(activity).getView();

        ViewPager pager = (ViewPager) tab.findViewById(R.id.goods);
        assertEquals(2, pager.getCurrentItem());
        TextView selected = (TextView) ((ViewGroup) tab.findViewById(R.id.tools)).getChildAt(2).findViewById(R.id.tv_title);
        assertEquals("零食", selected.getText().toString());
        // The selected category title is drawn in white.
        assertEquals(Color.WHITE, selected.getCurrentTextColor());
        assertNotNull(find(pager, "饼干"));
        // Tapping a child category opens the goods list with that child's id, here "31", as the
        // category extra.
        tapRow(pager, "坚果");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryProductActvity.class.getName(), intent.getComponent().getClassName());
        assertEquals("31", intent.getStringExtra("category"));

        // The search box acts as a button. It opens the search screen with an empty key_word
        // instead of accepting typed text here.
        tab.findViewById(R.id.et_search).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchProductActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("", intent.getStringExtra("key_word"));
    }

    @Test
    public void offlineCategoryTabShowsEmptyViewWhichReloadsWhenTapped() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the screen behave as offline while it loads.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The selectTabCategory extra opens the main screen directly on the category tab.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("selectTabCategory", true)).setup().get();
        // idle() runs every main-looper task that is due now, so the offline branch has already
        // run when the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = categoryTab(activity).getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_empty).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.ll_content).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is back at this point, so tapping the empty view reloads and the content
        // replaces it.
        tab.findViewById(R.id.ll_empty).performClick();
        Shop.waitFor(() -> tab.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.ll_empty).getVisibility());
        assertEquals(4, ((ViewGroup) tab.findViewById(R.id.tools)).getChildCount());
    }

    @Test
    public void categoryAndSearchListsShowTheirGoodsAndATapOpensTheProduct() throws Exception {
        // Opens the goods list for category "1".
        Activity list = Robolectric.buildActivity(CategoryProductActvity.class,
                new Intent().putExtra("category", "1")).setup().get();
        // Once one expected item shows, the other present item and the absent one can be checked
        // without a further wait.
        Shop.waitFor(() -> find(list.getWindow().getDecorView(), "砂糖橘") != null);
        assertNotNull(find(list.getWindow().getDecorView(), "红富士苹果"));
        assertEquals(null, find(list.getWindow().getDecorView(), "有机菠菜"));
        tapRow(list.getWindow().getDecorView(), "砂糖橘");
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(NormalGoodsDetailActivity.class.getName(), intent.getComponent().getClassName());
        // A tapped row opens the normal detail screen with that goods' id as the goods extra.
        assertEquals("103", intent.getStringExtra("goods"));

        // A key_word extra prefills the search box, and the search runs on open.
        SearchProductActivity search = Robolectric.buildActivity(SearchProductActivity.class,
                new Intent().putExtra("key_word", "苹果")).setup().get();
        EditText box = (EditText) search.findViewById(R.id.et_key_word);
        assertEquals("苹果", box.getText().toString());
        Shop.waitFor(() -> find(search.getWindow().getDecorView(), "青苹果") != null);
        assertNotNull(find(search.getWindow().getDecorView(), "红富士苹果"));

        // A new keyword followed by the search button replaces the earlier results, so items from
        // the first search disappear.
        box.setText("坚果");
        search.findViewById(R.id.tv_search).performClick();
        Shop.waitFor(() -> find(search.getWindow().getDecorView(), "每日坚果") != null);
        assertEquals(null, find(search.getWindow().getDecorView(), "青苹果"));

        // A whitespace-only keyword is refused with a toast. No wait is used, so the toast must be
        // shown synchronously within the click.
        box.setText("  ");
        search.findViewById(R.id.tv_search).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
    }
}
