/*
 * Robolectric tests for the normal and group-buy product detail screens, covering the info page,
 * the params and attribute popups, the bottom bar, favourites, share fields, customer service and
 * the order that a purchase prepares. The screens load through HttpRequest.getRetrofit(), and the
 * tests call the same API directly to read back server state. For example, preparedLine fetches
 * the first goods line of a prepared order. Both open helpers build a screen, wait for its goods
 * detail model and idle 100 ms so that the fragments bind. Private state is reached by reflection:
 * showModel swaps the model, and the failed-load test swaps HttpRequest's static apiService and
 * restores it in a finally block.
 */
package com.zendevo.kuaiba.shopping;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qiyukf.unicorn.api.ServiceStandInActivity;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.Shop;
import com.zendevo.kuaiba.acitity.BaseGoodsDetailActivity;
import com.zendevo.kuaiba.acitity.CollectActivity;
import com.zendevo.kuaiba.acitity.ConfirmOrderActivity;
import com.zendevo.kuaiba.acitity.GroupBuyDetailActivity;
import com.zendevo.kuaiba.acitity.LoginRegisterActivity;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.fragment.gooddetails.BaseInfoFragment;
import com.zendevo.kuaiba.fragment.gooddetails.GoodsInfoFragment;
import com.zendevo.kuaiba.model.GoodsDetailModel;
import com.zendevo.kuaiba.model.WebviewDelegate;
import com.zendevo.kuaiba.widget.ChooseGoodsAttrWindow;
import com.zendevo.kuaiba.widget.GoodsParamsWindow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

import retrofit2.Retrofit;
import standin.server.StandInServer;
import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.netlib.ApiService;
import zendevo.xiaotan.com.netlib.HttpRequest;

import static com.zendevo.kuaiba.Shop.started;
import static com.zendevo.kuaiba.Shop.tap;
import static com.zendevo.kuaiba.shopping.CategoryGoodsListTest.find;
import static com.zendevo.kuaiba.shopping.CategoryGoodsListTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest {

    /**
     * Prefix of the web detail page. Tests append the goods id, and for group buy also
     * "&from=pintuan".
     */
    private static final String DETAIL_URL = StandInServer.BASE_URL + "wx.php/About/app_good_detail?gid=";

    @Before
    public void setUp() {
        Shop.fresh();
    }

    private static <T extends BaseGoodsDetailActivity> T open(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The model being non-null marks the end of the detail request. The 100 ms idle that
        // follows lets fragments bind the loaded data.
        Shop.waitFor(() -> activity.getGoodsDetailModel() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static NormalGoodsDetailActivity open(String goods) throws Exception {
        // Normal detail screen for the given id, passed as the goods extra.
        return open(NormalGoodsDetailActivity.class, new Intent().putExtra("goods", goods));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static int collectIcon(Activity activity) {
        // Reads the resource id that the favourite icon's drawable was created from, so states are
        // compared as R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_collect)).getDrawable()).getCreatedFromResId();
    }

    private static Object field(Object target, String name) throws Exception {
        // Looks only at fields declared on the target's direct superclass, not on its own class.
        // getDeclaredField throws NoSuchFieldException when the name is absent there.
        Field field = target.getClass().getSuperclass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Asserts that the confirm intent is a pre-order, then synchronously asks the server for that
     * order_id and returns the first entry of data.goods.
     */
    private static JSONObject preparedLine(Intent confirm, UserInfo user) throws Exception {
        assertTrue(confirm.getBooleanExtra("pre_order", false));
        String body = HttpRequest.getRetrofit().prepareInfo(user.token, user.uid, confirm.getStringExtra("order_id")).execute().body().string();
        return new JSONObject(body).getJSONObject("data").getJSONArray("goods").getJSONObject(0);
    }

    @Test
    public void productScreenShowsItsTabsInfoParamsDetailAndComments() throws Exception {
        NormalGoodsDetailActivity activity = open("101");
        // Page 0 is titled "商品", and tapping the "评价" tab moves the pager to page 2.
        assertEquals("商品", activity.vp_content.getAdapter().getPageTitle(0));
        tapRow(activity.psts_tabs, "评价");
        assertEquals(2, activity.vp_content.getCurrentItem());

        View info = activity.goodsInfoFragment.getView();
        assertEquals("红富士苹果", text(info, R.id.tv_goods_title));
        assertEquals("脆甜多汁", text(info, R.id.tv_goods_secname));
        // Goods 101 carries both a current and a crossed price, each shown with ¥ and two
        // decimals, and an activity label.
        assertEquals("¥39.90", text(info, R.id.tv_new_price));
        assertEquals("¥49.90", text(info, R.id.tv_old_price));
        assertEquals(View.VISIBLE, shown(info, R.id.tv_old_price));
        assertEquals("限时抢购", text(info, R.id.tv_activity_name));
        assertEquals(View.VISIBLE, shown(info, R.id.tv_activity_name));
        assertEquals("运费： 8元    满99元免运费", text(info, R.id.tv_freight));
        assertEquals("销量：120", text(info, R.id.tv_sales));
        assertEquals("好评率：98%", text(info, R.id.tv_praise));
        assertEquals("评价：4.9分", text(info, R.id.tv_evaluate));
        // The banner pager is the first child of the image container. One image gives exactly one
        // page, holding an ImageView.
        ViewPager banner = (ViewPager) ((ViewGroup) info.findViewById(R.id.vp_item_goods_img)).getChildAt(0);
        assertTrue(banner.getAdapter().getCount() == 1 && banner.getChildAt(0) instanceof ImageView);
        Shop.waitFor(() -> find(info.findViewById(R.id.rv_characteristic), "极速退款") != null);

        // Opening the params window dims the activity window to alpha 0.5, and its "完成" button
        // restores alpha to 1.
        tap(info.findViewById(R.id.ll_params));
        assertTrue(popup() instanceof GoodsParamsWindow);
        assertNotNull(find(popup().getContentView(), "山东"));
        assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0.01);
        tap(find(popup().getContentView(), "完成"));
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0.01);

        GoodsInfoFragment infoFragment = (GoodsInfoFragment) activity.goodsInfoFragment;
        // The web view nested in the info fragment has loaded the detail URL for this goods.
        assertEquals(DETAIL_URL + "101", shadowOf(infoFragment.goodsInfoWebFragment.wv_detail).getLastLoadedUrl());
        // Pulling up switches the header from tabs to a plain title. The 1000 ms idle lets the
        // switch finish before visibility is read.
        tap(info.findViewById(R.id.ll_pull_up));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, activity.tv_title.getVisibility());
        assertEquals(View.GONE, activity.psts_tabs.getVisibility());

        assertEquals(DETAIL_URL + "101", shadowOf(activity.goodsDetailFragment.wv_detail).getLastLoadedUrl());
        // The comment page repeats the average score shown on the info page.
        assertEquals("评价：4.9分", text(activity.goodsCommentFragment.getView(), R.id.tv_avg_score));

        // the activity bar replaces buy-now and add-to-cart
        View bottom = activity.findViewById(R.id.ll_bottom);
        assertEquals(View.VISIBLE, shown(bottom, R.id.rl_qianggou_now));
        assertEquals("¥39.90", text(bottom, R.id.tv_qianggou_now_price));
        assertEquals(View.GONE, shown(bottom, R.id.tv_buy_now));
    }

    @Test
    public void crossedPriceActivityAndFreightFollowTheirFlags() throws Exception {
        // Goods 102 has no crossed price and no activity, so both labels are gone and the plain
        // add-to-cart button shows instead of rl_qianggou_add.
        NormalGoodsDetailActivity activity = open("102");
        View info = activity.goodsInfoFragment.getView();
        View bottom = activity.findViewById(R.id.ll_bottom);
        assertEquals("¥25.90", text(info, R.id.tv_new_price));
        assertEquals(View.GONE, shown(info, R.id.tv_old_price));
        assertEquals(View.GONE, shown(info, R.id.tv_activity_name));
        assertEquals(View.VISIBLE, shown(bottom, R.id.tv_add_shopcar));
        assertEquals(View.GONE, shown(bottom, R.id.rl_qianggou_add));

        // the same product without a free-shipping threshold, then with no fee
        JSONObject data = new JSONObject(HttpRequest.getRetrofit().getGoodsInfo("102", "", "").execute().body().string())
                .getJSONObject("data");
        // Without the deliver threshold list, the freight line shows only the fee.
        data.remove("deliver");
        showModel(activity, data);
        assertEquals("运费： 8元", text(info, R.id.tv_freight));
        // The fee field is delivery and the threshold list is deliver. A zero fee shows "免运费" even
        // with a threshold present.
        data.put("delivery", "0").put("deliver", new JSONArray().put("99"));
        showModel(activity, data);
        assertEquals("免运费", text(info, R.id.tv_freight));
    }

    /**
     * Writes a fresh GoodsDetailModel into the activity's private goodsDetailModel field, declared
     * on NormalGoodsDetailActivity itself. It then calls the info fragment's getGoodsDetailModel,
     * and the assertions that follow depend on that call rebinding the views from the new model.
     */
    private static void showModel(NormalGoodsDetailActivity activity, JSONObject data) throws Exception {
        Field model = NormalGoodsDetailActivity.class.getDeclaredField("goodsDetailModel");
        model.setAccessible(true);
        model.set(activity, new GoodsDetailModel(data));
        ((BaseInfoFragment) activity.goodsInfoFragment).getGoodsDetailModel();
    }

    @Test
    public void failedLoadShowsTheEmptyViewWhoseTapRetries() throws Exception {
        // The field is static, so it is read and written with a null target.
        Field service = HttpRequest.class.getDeclaredField("apiService");
        service.setAccessible(true);
        // The working service is saved so that the finally block can put it back.
        ApiService served = HttpRequest.getRetrofit();
        // nothing listens on port 9, so the load fails as when the server cannot be reached
        service.set(null, new Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(ApiService.class));
        NormalGoodsDetailActivity activity;
        // The finally block restores the working service even if the wait fails, so the retry
        // below and later tests do not hit the dead address.
        try {
            activity = Robolectric.buildActivity(NormalGoodsDetailActivity.class, new Intent().putExtra("goods", "102")).setup().get();
            Shop.waitFor(() -> activity.ll_empty.getVisibility() == View.VISIBLE);
        } finally {
            service.set(null, served);
        }
        assertEquals(View.GONE, activity.vp_content.getVisibility());
        // With the working service back, tapping the empty view reloads goods 102 and shows the
        // pager.
        tap(activity.ll_empty);
        Shop.waitFor(() -> activity.vp_content.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.ll_empty.getVisibility());
        assertEquals("青苹果", text(activity.goodsInfoFragment.getView(), R.id.tv_goods_title));
    }

    @Test
    public void attributeWindowAddsTheChosenQuantityToTheCartOrBuysIt() throws Exception {
        NormalGoodsDetailActivity activity = open("102");
        View bottom = activity.findViewById(R.id.ll_bottom);
        // While logged out, both add-to-cart and buy-now go to the login screen with intercept
        // set, and no popup opens.
        tap(bottom.findViewById(R.id.tv_add_shopcar));
        assertTrue(started(activity, LoginRegisterActivity.class).getBooleanExtra("intercept", false));
        tap(bottom.findViewById(R.id.tv_buy_now));
        assertTrue(started(activity, LoginRegisterActivity.class).getBooleanExtra("intercept", false));
        assertNull(popup());

        // The logged-in user is kept so that preparedLine can query the order with its token and
        // uid.
        UserInfo user = Shop.login("13800000001");
        tap(bottom.findViewById(R.id.tv_add_shopcar));
        PopupWindow window = popup();
        assertTrue(window instanceof ChooseGoodsAttrWindow && window.isShowing());
        // Quantity starts at 1, so two "+" taps make 3, and the badge reads "3" after the first
        // add.
        tap(find(window.getContentView(), "+"));
        tap(find(window.getContentView(), "+"));
        tap(find(window.getContentView(), "加入购物车"));
        Shop.waitFor(() -> !window.isShowing());
        assertEquals("加入购物车成功", ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(bottom, R.id.tv_shop_count));
        // the badge shows the goods' count in the cart, not the last quantity
        tap(bottom.findViewById(R.id.tv_add_shopcar));
        // The window starts again at quantity 1, so adding once more takes the badge from 3 to 4.
        // Had it kept 3, the badge would read 6.
        tap(find(popup().getContentView(), "加入购物车"));
        Shop.waitFor(() -> text(bottom, R.id.tv_shop_count).equals("4"));

        tap(bottom.findViewById(R.id.tv_buy_now));
        // One "+" tap from 1 gives the quantity 2 that the prepared order line must carry.
        tap(find(popup().getContentView(), "+"));
        tap(find(popup().getContentView(), "立即购买"));
        JSONObject line = preparedLine(started(activity, ConfirmOrderActivity.class), user);
        assertEquals("102", line.getString("good_id"));
        assertEquals("2", line.getString("count"));
    }

    @Test
    public void favouriteTogglesTheIconAndTheFavouritesList() throws Exception {
        // Logging in before opening lets the screen load the favourite state for this user.
        Shop.login("13800000001");
        NormalGoodsDetailActivity activity = open("102");
        assertEquals(R.drawable.user_icon_collect, collectIcon(activity));
        tap(activity.findViewById(R.id.rl_collect));
        Shop.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.collect_icon, collectIcon(activity));
        // A fresh favourites screen must list the product just saved.
        Activity favourites = Robolectric.buildActivity(CollectActivity.class).setup().get();
        Shop.waitFor(() -> find(favourites.getWindow().getDecorView(), "青苹果") != null);

        tap(activity.findViewById(R.id.rl_collect));
        Shop.waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.user_icon_collect, collectIcon(activity));
        // After removal, a new favourites screen shows its empty view.
        Activity empty = Robolectric.buildActivity(CollectActivity.class).setup().get();
        Shop.waitFor(() -> empty.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shareTakesTheProductAndLogoAndServiceOpensWithTheTitle() throws Exception {
        Shop.login("13800000001");
        NormalGoodsDetailActivity activity = open("101");
        // Shop.settle is called before the share fields are read.
        Shop.settle();
        // The share fields take the product's second name as the info, its title, and its image
        // URL as the logo.
        assertEquals("脆甜多汁", field(activity, "weixin_share_info"));
        assertEquals("红富士苹果", field(activity, "weixin_share_title"));
        assertEquals(StandInServer.IMAGE_URL, field(activity, "weixin_share_logo"));
        // Tapping share here shows neither a dialog nor a toast.
        tap(activity.findViewById(R.id.tv_share));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        tap(activity.findViewById(R.id.rl_kefu));
        // Customer service opens with the product's title as the title extra.
        assertEquals("红富士苹果", started(activity, ServiceStandInActivity.class).getStringExtra("title"));
    }

    @Test
    public void groupBuyLinkOpensItsScreenWhoseBottomBarWorks() throws Exception {
        UserInfo user = Shop.login("13800000001");
        // A plain Activity is enough to route the group-buy link. Its recorded intent then opens
        // the detail screen.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        WebviewDelegate.startWebViewActivty(page, "kb://pintuan/x/301", null);
        GroupBuyDetailActivity activity = open(GroupBuyDetailActivity.class, shadowOf(page).getNextStartedActivity());
        // The group-buy screen has three pages, like the normal one.
        assertEquals(3, activity.vp_content.getAdapter().getCount());
        assertEquals("每日坚果", text(activity.goodsInfoFragment.getView(), R.id.tv_goods_title));
        assertEquals(DETAIL_URL + "301&from=pintuan", shadowOf(activity.goodsDetailFragment.wv_detail).getLastLoadedUrl());
        View bottom = activity.findViewById(R.id.ll_bottom);
        // The bottom bar shows the group price and the single-buy price side by side.
        assertEquals("¥99.00", text(bottom, R.id.tv_group_price));
        assertEquals("¥129.00", text(bottom, R.id.tv_buy_price));

        // rl_buy adds one unit to the cart without a popup, so the badge goes to "1".
        tap(bottom.findViewById(R.id.rl_buy));
        Shop.waitFor(() -> text(bottom, R.id.tv_shop_count).equals("1"));
        tap(bottom.findViewById(R.id.rl_collect));
        Shop.waitFor(() -> collectIcon(activity) == R.drawable.collect_icon);
        tap(bottom.findViewById(R.id.rl_kefu));
        assertEquals("每日坚果", started(activity, ServiceStandInActivity.class).getStringExtra("title"));
        // Buying at the group price prepares an order whose line carries goods 301.
        tap(bottom.findViewById(R.id.rl_group_price));
        assertEquals("301", preparedLine(started(activity, ConfirmOrderActivity.class), user).getString("good_id"));
        tap(bottom.findViewById(R.id.rl_shop_car));
        // The cart button starts an intent with selectTabLive set instead of opening a cart screen
        // of its own.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("selectTabLive", false));
    }

    @Test
    public void customerServiceIsToldTheLoggedInUser() throws Exception {
        UserInfo user = Shop.login("13800000001");
        // Both detail screens are opened with the same goods extra, and customer service is tapped
        // without waiting for the model to load.
        for (Class<? extends Activity> screen : new Class[]{NormalGoodsDetailActivity.class, GroupBuyDetailActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra("goods", "301")).setup().get();
            tap(activity.findViewById(R.id.rl_kefu));
            started(activity, ServiceStandInActivity.class);
            // Unicorn's static userInfo is read by reflection, and its userId must equal the
            // logged-in uid.
            assertEquals(user.uid, ((YSFUserInfo) ReflectionHelpers.getStaticField(Unicorn.class, "userInfo")).userId);
        }
    }
}
