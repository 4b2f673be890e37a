/*
 * Tests the cart tab of MainActivity against the server that Shop.fresh resets. openCart logs in,
 * adds goods through the API, opens the activity on the cart tab and waits until the list shows
 * one row per added item. Small helpers read rows, checkboxes, the total and the tab badge from
 * the fragment's views. serverCount asks the API what it stored, so a test can compare the screen
 * with what the app sent. Server answers arrive on the main looper, so each action is followed by
 * Shop.settle or Shop.waitFor before asserting. The last test drives RecommendAdapter on its own
 * in a plain Activity.
 */
package com.zendevo.kuaiba.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.Shop;
import com.zendevo.kuaiba.acitity.ConfirmOrderActivity;
import com.zendevo.kuaiba.acitity.LoginRegisterActivity;
import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.fragment.ShopCarFragment;
import com.zendevo.kuaiba.model.GoodModel;
import com.zendevo.kuaiba.widget.lrecycler.adapter.RecommendAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;
import com.zendevo.kuaiba.widget.lrecycler.view.CartEmptyHeader;
import com.zendevo.kuaiba.widget.lrecycler.view.SwipeMenuView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;
import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.netlib.HttpRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cart tab of MainActivity against the stand-in server: goods 101 (红富士苹果, 39.90) and
 * 103 (砂糖橘, 29.90) are put in the cart through the server before the tab opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * Set only by openCart; a test that calls open alone has no user, so serverCount can't be used
     * there.
     */
    private UserInfo user;
    private MainActivity activity;
    /**
     * The fragment added under the tag tab2; find and rows read from its view.
     */
    private ShopCarFragment cart;

    @Before
    public void setUp() {
        Shop.fresh();
    }

    /** Logs in, puts goods id / count pairs in the cart and opens the cart tab with that many rows. */
    private void openCart(String... goods) throws Exception {
        // Each test registers the same number; setUp's reset runs before every test, so each
        // registration starts from the seed.
        user = Shop.login("13800000505");
        // goods alternates id and count: "101","2","103","1" adds 2 of 101 and 1 of 103, and the
        // wait below expects 4 / 2 = 2 rows.
        for (int i = 0; i < goods.length; i += 2) {
            // Added before the activity exists, so the cart tab's first load already finds them.
            HttpRequest.getRetrofit().getAddCart(goods[i], goods[i + 1], user.token, user.uid).execute();
        }
        open();
        Shop.waitFor(() -> rows().size() == goods.length / 2);
    }

    private void open() throws Exception {
        // selectTabLive makes the activity open on the cart tab, as MainActivityTest checks.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("selectTabLive", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity started so far, so a later getNextStartedActivity in a test
        // returns only what that test's own actions started.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the splash's permission request
        }
        cart = (ShopCarFragment) activity.getSupportFragmentManager().findFragmentByTag("tab2");
        // Gives the cart's first server answers time to arrive.
        Shop.settle();
    }

    private <T extends View> T find(int id) {
        // Unchecked cast to whatever type the caller assigns; the wrong type fails with a
        // ClassCastException at the call site.
        return (T) cart.getView().findViewById(id);
    }

    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = find(R.id.rv_cart);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only SwipeMenuView children count as cart rows, so row indexes follow screen order.
            // Rows the list has not laid out are not included.
            if (list.getChildAt(i) instanceof SwipeMenuView) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void check(int row) throws Exception {
        // Tapping ll_check toggles the row's checkbox; settling lets the total and any server call
        // catch up.
        rows().get(row).findViewById(R.id.ll_check).performClick();
        Shop.settle();
    }

    private boolean checked(int row) {
        return ((CheckBox) rows().get(row).findViewById(R.id.cb_default_address)).isChecked();
    }

    private String total() {
        return text(cart.getView(), R.id.tv_all_price);
    }

    /** The server's count of the goods in the user's cart, 0 when it is not there. */
    private int serverCount(String goodId) throws Exception {
        // Reads the cart straight from the API, independent of anything the fragment shows.
        String body = HttpRequest.getRetrofit().getCartInfo(user.token, user.uid).execute().body().string();
        JSONArray rows = new JSONObject(body).getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("good_id").equals(goodId)) {
                return rows.getJSONObject(i).getInt("count");
            }
        }
        return 0;
    }

    /** A finger on the page: down at (x, fromY), moved in steps to (toX, toY), lifted. */
    private static void drag(View view, float x, float fromY, float toX, float toY) {
        // All events share the down time t; moves are 10 ms apart and the lift comes at t + 120.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps: from y 150 to 50 each step moves 10 px, so the view sees a steady
            // move rather than one jump.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private String badge() {
        TextView badge = ((ViewGroup) activity.findViewById(R.id.ll_tabs)).getChildAt(2).findViewById(R.id.tv_tab_badge);
        // An empty string means the badge is hidden, whatever text it still holds.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void listsTheRowsOfTheCart() throws Exception {
        openCart("101", "2", "103", "1");
        View apple = rows().get(0);
        assertEquals("红富士苹果", text(apple, R.id.tv_name));
        assertEquals("规格:5斤装 ", text(apple, R.id.tv_attrs));
        assertEquals("¥39.90", text(apple, R.id.tv_new_price));
        assertEquals("¥49.90", text(apple, R.id.tv_old_price));
        assertEquals("2", ((TextView) ((ViewGroup) apple.findViewById(R.id.amount_view)).getChildAt(1)).getText().toString());
        assertEquals("砂糖橘", text(rows().get(1), R.id.tv_name));
        assertEquals(View.VISIBLE, find(R.id.rl_bottom).getVisibility());
        // Nothing is selected after loading, so the total starts at zero even with two rows.
        assertEquals("合计 ¥0.00", total());
    }

    @Test
    public void totalCountsOnlyTheSelectedRows() throws Exception {
        openCart("101", "2", "103", "1");
        check(1);
        // Only the second row is selected: 1 x 29.90.
        assertEquals("合计 ¥29.90", total());
        check(0);
        // Both selected: 2 x 39.90 + 1 x 29.90 = 109.70. Selecting every row by hand must also
        // tick select-all.
        assertEquals("合计 ¥109.70", total());
        assertTrue(((CheckBox) find(R.id.cb_check_all)).isChecked());
    }

    @Test
    public void loggedOutShowsTheEmptyCartAboveRecommendationsAndAddAsksForLogin() throws Exception {
        open();
        RecyclerView recommend = find(R.id.rv_recommend);
        // When logged out, the first child of the recommendation list is the empty-cart header,
        // and goods start at index 1.
        CartEmptyHeader header = (CartEmptyHeader) recommend.getChildAt(0);
        assertTrue(header.getChildAt(0).isShown());
        assertEquals(View.GONE, find(R.id.rl_bottom).getVisibility());
        assertEquals("红富士苹果", text(recommend.getChildAt(1), R.id.tv_desc));

        recommend.getChildAt(1).findViewById(R.id.iv_add_to_cart).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), login.getComponent().getClassName());
        // Logged out, the add button sends the user to login with login_tag 0 instead of adding.
        assertEquals(0, login.getIntExtra("login_tag", -1));
    }

    @Test
    public void amountViewSendsTheNewCountAndBindingSendsNone() throws Exception {
        openCart("101", "2");
        // the cart changes elsewhere; rebinding the row that still shows 2 must not send it back
        HttpRequest.getRetrofit().getAddCart("101", "1", user.token, user.uid).execute();
        ((CheckBox) find(R.id.cb_check_all)).performClick();
        // Select-all rebinds the row while it still shows 2; the server holding 2 + 1 = 3 shows
        // the rebinding sent no count back.
        Shop.settle();
        assertEquals(3, serverCount("101"));

        // amount_view's children are read by position: index 1 is the count text and index 2 the
        // plus button.
        View plus = ((ViewGroup) rows().get(0).findViewById(R.id.amount_view)).getChildAt(2);
        plus.performClick();
        // The new count comes from the value the row shows, not from the server: 2 becomes 3, and
        // 3 x 39.90 = 119.70.
        Shop.waitFor(() -> total().equals("合计 ¥119.70"));
        // Looked up again after the reload, in case the row view was rebound or replaced.
        plus = ((ViewGroup) rows().get(0).findViewById(R.id.amount_view)).getChildAt(2);
        plus.performClick();
        // 4 x 39.90 = 159.60, and the server must now hold the same 4.
        Shop.waitFor(() -> total().equals("合计 ¥159.60"));
        assertEquals(4, serverCount("101"));
        assertEquals("4", ((TextView) ((ViewGroup) rows().get(0).findViewById(R.id.amount_view)).getChildAt(1)).getText().toString());
    }

    @Test
    public void selectAllChangesTotalAndTheCartTabBadge() throws Exception {
        openCart("101", "2", "103", "1");
        ((CheckBox) find(R.id.cb_check_all)).performClick();
        Shop.settle();
        assertTrue(checked(0) && checked(1));
        assertEquals("合计 ¥109.70", total());
        // The badge shows the selected quantity, 2 + 1 = 3, and is hidden once nothing is
        // selected.
        assertEquals("3", badge());

        ((CheckBox) find(R.id.cb_check_all)).performClick();
        Shop.settle();
        assertFalse(checked(0) || checked(1));
        assertEquals("合计 ¥0.00", total());
        assertEquals("", badge());
    }

    @Test
    public void unselectingOneRowClearsSelectAllAndKeepsTheOthers() throws Exception {
        openCart("101", "2", "103", "1");
        CheckBox all = find(R.id.cb_check_all);
        all.performClick();
        Shop.settle();
        check(0);
        // Unchecking row 0 clears select-all but leaves row 1 checked, so the total falls to
        // 29.90.
        assertFalse(all.isChecked());
        assertTrue(checked(1));
        assertEquals("合计 ¥29.90", total());
    }

    @Test
    public void leftSwipeRevealsDeleteWhichRemovesTheRow() throws Exception {
        openCart("103", "1");
        View page = find(R.id.CustomScrollView);
        SwipeMenuView row = (SwipeMenuView) rows().get(0);
        // Half the row's height, used as y in the page's coordinates, lands on the first row.
        float y = row.getHeight() / 2;
        // From near the right edge to x 40 at the same height: a left swipe across the row.
        drag(page, page.getWidth() - 20, y, 40, y);
        View delete = row.findViewById(R.id.btnDelete);
        // Fully open means the row has scrolled left by exactly the width of its delete button.
        assertEquals(delete.getWidth(), row.getScrollX());

        long t = SystemClock.uptimeMillis();
        // A tap 10 px from the right edge lands on the delete button the swipe revealed.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() - 10, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() - 10, y, 0));
        // Removing the last row hides the bottom bar; the server then holds none of 103, the list
        // is gone and the empty header shows again.
        Shop.waitFor(() -> find(R.id.rl_bottom).getVisibility() == View.GONE);
        assertEquals(0, serverCount("103"));
        assertEquals(View.GONE, find(R.id.rv_cart).getVisibility());
        assertTrue(((ViewGroup) ((RecyclerView) find(R.id.rv_recommend)).getChildAt(0)).getChildAt(0).isShown());
    }

    @Test
    public void tappingARowOpensTheProductByItsGoodsId() throws Exception {
        openCart("103", "1");
        // swipe_content is the row's tappable body, and the detail screen receives the goods id in
        // the goods extra.
        rows().get(0).findViewById(R.id.swipe_content).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NormalGoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("103", detail.getStringExtra("goods"));
    }

    @Test
    public void recommendationOpensTheProductAndItsAddButtonReloadsTheCart() throws Exception {
        openCart("101", "1");
        RecyclerView recommend = find(R.id.rv_recommend);
        // The header stays at index 0 even with goods in the cart; index 1 here is good 103.
        View orange = recommend.getChildAt(1);
        assertEquals("砂糖橘", text(orange, R.id.tv_desc));
        orange.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NormalGoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("103", detail.getStringExtra("goods"));

        orange.findViewById(R.id.iv_add_to_cart).performClick();
        // Adding from a recommendation reloads the cart, which then lists 103 after 101.
        Shop.waitFor(() -> rows().size() == 2);
        assertEquals("加入购物车成功", ShadowToast.getTextOfLatestToast());
        assertEquals("砂糖橘", text(rows().get(1), R.id.tv_name));
        assertEquals(1, serverCount("103"));
    }

    @Test
    public void settleSendsTheSelectedRowsAndOpensConfirmOrder() throws Exception {
        openCart("101", "2", "103", "1");
        // With nothing selected, the buy button shows a toast and starts no screen.
        find(R.id.tv_buy).performClick();
        Shop.settle();
        assertEquals("您还未选中任何商品哟", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        check(1);
        find(R.id.tv_buy).performClick();
        Shop.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
        assertTrue(confirm.getBooleanExtra("pre_order", false));
        // The confirm screen gets only an order id, so the order's goods are read back from the
        // API by that id.
        String body = HttpRequest.getRetrofit().prepareInfo(user.token, user.uid, confirm.getStringExtra("order_id")).execute().body().string();
        JSONArray goods = new JSONObject(body).getJSONObject("data").getJSONArray("goods");
        // Only the selected row, 1 of 103, is in the order; the unselected 101 is not.
        assertEquals(1, goods.length());
        assertEquals("103", goods.getJSONObject(0).getString("good_id"));
        assertEquals("1", goods.getJSONObject(0).getString("count"));
    }

    @Test
    public void pageScrollsThroughTheCartIntoTheRecommendationGridAndBack() throws Exception {
        openCart("101", "1");
        RecyclerView recommend = find(R.id.rv_recommend);
        View first = recommend.getChildAt(1);
        View second = recommend.getChildAt(2);
        // Checks the grid's shape: the header spans the full width, and the two goods sit side by
        // side with one width, default_divider_padding apart.
        int divider = activity.getResources().getDimensionPixelSize(R.dimen.default_divider_padding);
        assertEquals(recommend.getWidth(), recommend.getChildAt(0).getWidth());
        assertEquals(first.getRight() + divider, second.getLeft());
        assertEquals(first.getWidth(), second.getWidth());

        View page = find(R.id.CustomScrollView);
        float x = page.getWidth() / 2;
        // a drag on the cart row scrolls the page
        drag(page, x, 150, x, 50);
        Shop.settle();
        assertTrue(page.getScrollY() > 0);
        assertEquals(0, recommend.computeVerticalScrollOffset());
        // with the grid's top at the page's top the fragment hands the touch to the grid
        page.scrollTo(0, recommend.getTop());
        drag(page, x, 250, x, 100);
        Shop.settle();
        // The page stays pinned at the grid's top while the grid's own scroll offset grows.
        assertEquals(recommend.getTop(), page.getScrollY());
        assertTrue(recommend.computeVerticalScrollOffset() > 0);
        // dragging down brings the grid back to its first row, then the page back to its top
        for (int i = 0; i < 8 && page.getScrollY() > 0; i++) {
            drag(page, x, 50, x, 200);
            Shop.settle();
        }
        assertEquals(0, recommend.computeVerticalScrollOffset());
        assertEquals(0, page.getScrollY());
    }

    @Test
    public void selectAllAfterUncheckingARowSelectsEveryRow() throws Exception {
        openCart("101", "2", "103", "1");
        check(0);
        check(0);
        CheckBox all = find(R.id.cb_check_all);
        all.performClick();
        Shop.settle();
        // Unchecking and rechecking row 0 must not stop select-all from selecting both rows, for
        // 109.70.
        assertTrue(all.isChecked());
        assertTrue(checked(0) && checked(1));
        assertEquals("合计 ¥109.70", total());
    }

    @Test
    public void leavingTheCartBeforeTheOrderReplyOpensNoScreen() throws Exception {
        openCart("103", "1");
        check(0);
        find(R.id.tv_buy).performClick();
        // the cart page goes before the server's reply comes
        activity.getSupportFragmentManager().beginTransaction().remove(cart).commitNow();
        Shop.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // recycled recommendation rows

    @Test
    public void aRecycledRecommendationShowsItsOwnPriceAndNoUnitLeftFromTheRowBefore() throws Exception {
        // A plain Activity gives the adapter a context without the cart fragment around it.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        RecommendAdapter adapter = new RecommendAdapter(plain, true);
        List<GoodModel> goods = new ArrayList<>();
        // Prices are in cents: 3990 shows as 39.90, with a crossed price of 4990 and a unit. Good
        // 104 has an empty unit, is_crossed 0 and 2590, which shows as 25.90.
        goods.add(new GoodModel(new JSONObject("{\"id\":\"101\",\"name\":\"红富士苹果\",\"is_hot\":\"1\",\"has_activity\":\"0\","
                + "\"images\":\"" + StandInServer.IMAGE_URL + "\",\"unit\":\"5斤\",\"price_system\":{\"is_crossed\":\"1\",\"crossed_price\":4990,\"price\":3990}}")));
        goods.add(new GoodModel(new JSONObject("{\"id\":\"104\",\"name\":\"散装核桃\",\"is_hot\":\"0\",\"has_activity\":\"0\","
                + "\"images\":\"" + StandInServer.IMAGE_URL + "\",\"unit\":\"\",\"price_system\":{\"is_crossed\":\"0\",\"price\":2590}}")));
        adapter.setDataList(goods);
        // One holder is bound first to position 0 and then to 1, as a recycled view would be, so
        // the second bind must undo what the first one showed.
        SuperViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(plain), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tv_unit).getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals("¥25.90", text(holder.itemView, R.id.tv_price));
        // With an empty unit and nothing crossed out, both tv_unit and tv_xianxian must be hidden
        // rather than left visible from good 101.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.tv_unit).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.tv_xianxian).getVisibility());
    }
}
