/*
 * Covers the 我的 tab of MainActivity and the screens it opens: login and register, the account
 * header and badges, the entry grid, settings, and the animated wave header. openMe starts
 * MainActivity, waits out the splash, selects the fifth tab and keeps its fragment's root view in
 * me. The cases then change login state through Shop.login or preferences and post UpdateUserView
 * on the default EventBus to make the tab redraw. click, tapEntry and submit each act first, then
 * idle or settle the main looper before their results are read. GraphicsMode NATIVE gives real
 * Bitmap and Canvas drawing, which the wave pixel checks need.
 */
package com.zendevo.kuaiba.me;

import android.animation.AnimationHandler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiyukf.unicorn.api.ServiceStandInActivity;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.Shop;
import com.zendevo.kuaiba.acitity.ChongzhiActivity;
import com.zendevo.kuaiba.acitity.CollectActivity;
import com.zendevo.kuaiba.acitity.DiscountActivity;
import com.zendevo.kuaiba.acitity.LoginRegisterActivity;
import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.acitity.MessageCenterActivity;
import com.zendevo.kuaiba.acitity.MyAddressActivity;
import com.zendevo.kuaiba.acitity.OrderListActivity;
import com.zendevo.kuaiba.acitity.SettingsActivity;
import com.zendevo.kuaiba.acitity.WebViewActivity;
import com.zendevo.kuaiba.model.CheckLogin;
import com.zendevo.kuaiba.model.UpdateUserView;
import com.zendevo.net.doublewaveview.WaveView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;
import zendevo.xiaotan.com.netlib.ApiService;
import zendevo.xiaotan.com.netlib.HttpRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTest {

    /**
     * Kept for the later lifecycle steps: pause and resume to reload the counts, or pause, stop
     * and destroy to close the tab.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Root view of the fragment tagged tab4, set by openMe. It is null until openMe runs.
     */
    private View me;

    @Before
    public void setUp() {
        Shop.fresh();
    }

    /** Starts the app, waits out the splash and taps the 我的 tab. */
    private void openMe() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs 2600 ms of posted work so the splash delay passes before the tab bar is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        tab(4).performClick();
        Shop.settle();
        me = main.getSupportFragmentManager().findFragmentByTag("tab4").getView();
    }

    /**
     * Indexes the children of ll_tabs from 0, so index 4 is the fifth tab.
     */
    private View tab(int index) {
        return ((ViewGroup) main.findViewById(R.id.ll_tabs)).getChildAt(index);
    }

    private TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    private Intent click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starts go through main, the fragment's host activity, so the intent is read from main's
        // shadow. The result is null if the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private LoginRegisterActivity submit(Intent intent, String phone, String password) throws Exception {
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // Settling after submit lets the server reply arrive before the caller checks toasts and
        // the result code.
        login.findViewById(R.id.tv_submit).performClick();
        Shop.settle();
        return login;
    }

    @Test
    public void loginAndRegisterStoreTheUserAndReturnToTheSender() throws Exception {
        // login_tag 2 submits as a registration and sets result 102. The new user is stored in
        // preferences along with a token and uid.
        LoginRegisterActivity register = submit(new Intent().putExtra("login_tag", 2), "13800000002", "secret");
        assertEquals(102, shadowOf(register).getResultCode());
        assertTrue(register.isFinishing());
        assertEquals("13800000002", ToolUtils.getUserInfo(new ZendevoPreferences(AppDelegate.getAppContext())).telphone);
        assertTrue(CheckLogin.hasLogin());
        assertFalse(ToolUtils.getToken().isEmpty() || ToolUtils.getUid().isEmpty());

        // Clearing the stored user JSON logs out, so the tab opens on its login prompt.
        new ZendevoPreferences(AppDelegate.getAppContext()).setUserInfo("");
        openMe();
        Intent intent = click(me, R.id.tv_login);
        // The tab's login button opens the login screen with login_tag 0. Submitting there logs in
        // and returns 101.
        assertEquals(0, intent.getIntExtra("login_tag", -1));
        LoginRegisterActivity empty = submit(intent, "", "secret");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) empty.findViewById(R.id.et_phone)).setText("13800000002");
        ((EditText) empty.findViewById(R.id.et_password)).setText("");
        empty.findViewById(R.id.tv_submit).performClick();
        Shop.settle();
        // one toast each and no answer from the server: nothing was sent
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(empty.isFinishing() || CheckLogin.hasLogin());
        LoginRegisterActivity login = submit(intent, "13800000002", "secret");
        assertEquals(101, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        // The 101 result is fed to main by hand; after idling, the tab shows the logged-in
        // nickname.
        shadowOf(main).receiveResult(intent, 101, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("用户0002", text(me, R.id.tv_nick).getText().toString());

        // Logged out again, a guarded row sends the user to login with "intercept"; a wrong
        // password shows the server's answer, the right one closes the screen and redraws the tab.
        new ZendevoPreferences(AppDelegate.getAppContext()).setUserInfo("");
        // Posting UpdateUserView redraws the logged-out state before the guarded coupon row is
        // tapped.
        EventBus.getDefault().post(new UpdateUserView());
        Intent intercept = click(me, R.id.ll_coupon);
        assertTrue(intercept.getBooleanExtra("intercept", false));
        // The same intercept intent is reused for both attempts.
        LoginRegisterActivity wrong = submit(intercept, "13800000002", "wrong");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        assertEquals(View.VISIBLE, me.findViewById(R.id.tv_login).getVisibility());
        // tv_login disappears without any receiveResult or event from this code, so the
        // intercepted login updates the tab on its own.
        assertTrue(submit(intercept, "13800000002", "secret").isFinishing());
        assertEquals(View.GONE, me.findViewById(R.id.tv_login).getVisibility());
        assertEquals("用户0002", text(me, R.id.tv_nick).getText().toString());
    }

    @Test
    public void meTabShowsTheLoginPromptThenTheUsersAccount() throws Exception {
        // Before any login, the tab shows tv_login, hides the nickname and uses the
        // common_img_default icon.
        openMe();
        assertEquals(View.VISIBLE, me.findViewById(R.id.tv_login).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.tv_nick).getVisibility());
        assertEquals(R.drawable.common_img_default,
                shadowOf(((ImageView) me.findViewById(R.id.iv_user_icon)).getDrawable()).getCreatedFromResId());

        // Logged in elsewhere (a web page): the event redraws the tab, coming back reloads the counts.
        Shop.login("13800000001");
        EventBus.getDefault().post(new UpdateUserView());
        // pause followed by resume stands for leaving the app and returning. The balance text is
        // awaited first, and settle then lets the other counts arrive.
        controller.pause().resume();
        Shop.waitFor(() -> "¥1000.00".equals(text(me, R.id.tv_chongzhi).getText().toString()));
        Shop.settle();
        assertEquals("用户0001", text(me, R.id.tv_nick).getText().toString());
        assertEquals(View.GONE, me.findViewById(R.id.tv_login).getVisibility());
        // These are the counts for the user from Shop.login: one coupon and one unread message.
        // With no unpaid order, that badge is hidden.
        assertEquals("1", text(me, R.id.tv_coupon).getText().toString());
        assertEquals("0", text(me, R.id.tv_hongbao).getText().toString());
        assertEquals("0", text(me, R.id.tv_jifen).getText().toString());
        assertEquals("1", text(me, R.id.tv_message_count).getText().toString());
        assertEquals(View.VISIBLE, me.findViewById(R.id.tv_message_count).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.tv_wait_for_pay_count).getVisibility());
    }

    /** Places an order of one item as the user; paid by balance when asked. */
    private void order(UserInfo user, boolean pay) throws Exception {
        ApiService api = HttpRequest.getRetrofit();
        // Each call runs synchronously. prepareOrder's data is the order id used by createOrder
        // and balancePay, and every body is closed so its connection is released.
        String id = new JSONObject(api.prepareOrder("android", user.token, user.uid, "202", "1").execute().body().string()).getString("data");
        api.createOrder(user.token, user.uid, id).execute().body().close();
        if (pay) {
            api.balancePay(id, user.uid, user.token, "1").execute().body().close();
        }
    }

    @Test
    public void orderBadgesHideZeroShowCountsAndCapAt99() throws Exception {
        UserInfo user = Shop.login("13800000001");
        // 150 unpaid orders go past the badge cap, while 7 paid ones do not. Nothing is shipped,
        // so the receive badge stays hidden.
        for (int i = 0; i < 150; i++) {
            order(user, false);
        }
        for (int i = 0; i < 7; i++) {
            order(user, true);
        }
        openMe();
        Shop.waitFor(() -> me.findViewById(R.id.tv_wait_for_pay_count).getVisibility() == View.VISIBLE);
        // Since 150 > 99, the count shows as 99+; the 7 is shown as is.
        assertEquals("99+", text(me, R.id.tv_wait_for_pay_count).getText().toString());
        assertEquals("7", text(me, R.id.tv_wait_for_send_count).getText().toString());
        assertEquals(View.GONE, me.findViewById(R.id.tv_wait_for_receive_count).getVisibility());
    }

    @Test
    public void nameFallsBackFromNicknameToPhoneToPrompt() throws Exception {
        Shop.login("13800000001");
        openMe();
        // Each row holds a nickname, a phone and the expected text. A non-empty nickname wins, an
        // empty one falls back to the phone, and with both empty the prompt is shown.
        String[][] cases = {{"小明", "13800000001", "小明"}, {"", "13800000001", "13800000001"}, {"", "", "您还没有设置昵称"}};
        for (String[] c : cases) {
            JSONObject user = new JSONObject().put("uid", "1001").put("token", "t").put("nickname", c[0]).put("telphone", c[1]);
            new ZendevoPreferences(AppDelegate.getAppContext()).setUserInfo(user.toString());
            // Only nickname and telphone differ between rows, and the event alone makes the tab
            // reread them.
            EventBus.getDefault().post(new UpdateUserView());
            assertEquals(c[2], text(me, R.id.tv_nick).getText().toString());
        }
    }

    private RecyclerView grid() {
        RecyclerView grid = (RecyclerView) me.findViewById(R.id.recyclerView);
        // Width is fixed at 320 and height is left unspecified, so every row is laid out rather
        // than only those in a viewport. tapEntry and the position checks rely on laid-out
        // children.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());
        return grid;
    }

    private Intent tapEntry(String name) {
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (name.equals(text(item, R.id.tv_front_name).getText().toString())) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // Only laid-out children are searched, and a missing name fails here rather than returning
        // a null intent.
        throw new AssertionError("no entry " + name);
    }

    @Test
    public void gridShowsServerAndLocalEntriesAndOpensTheirLinks() throws Exception {
        Shop.login("13800000001");
        openMe();
        RecyclerView grid = grid();
        // Six entries appear with the server reachable and four without it. Entries 0 and 3 share
        // a top while entry 4 starts lower, so each row holds four entries.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertFalse(grid.getLayoutManager().canScrollVertically());
        assertEquals("我的优惠券", text(grid.getChildAt(0), R.id.tv_front_name).getText().toString());
        assertEquals("关于我们", text(grid.getChildAt(5), R.id.tv_front_name).getText().toString());
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(3).getTop());
        assertNotEquals(grid.getChildAt(0).getTop(), grid.getChildAt(4).getTop());

        // a server entry opens its link, a local one its local link (each route: WebPageTest)
        assertOpens(DiscountActivity.class, tapEntry("我的优惠券"));
        Intent about = tapEntry("关于我们");
        assertOpens(WebViewActivity.class, about);
        assertEquals("关于我们", about.getStringExtra("title"));
    }

    @Test
    public void gridWithoutTheServerShowsTheLocalEntries() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) AppDelegate.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the grid holds four entries with 收藏夹 first.
        shadowOf(cm).setActiveNetworkInfo(null);
        openMe();
        RecyclerView grid = grid();
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("收藏夹", text(grid.getChildAt(0), R.id.tv_front_name).getText().toString());
    }

    @Test
    public void rowsOpenTheirScreensAndGuardedOnesAskForLogin() throws Exception {
        openMe();
        // Logged out, the settings icon is hidden and the guarded recharge row opens login with
        // login_tag 0.
        assertEquals(View.GONE, me.findViewById(R.id.iv_settings).getVisibility());
        assertEquals(0, click(me, R.id.ll_chongzhi).getIntExtra("login_tag", -1));

        Shop.login("13800000001");
        EventBus.getDefault().post(new UpdateUserView());
        // Once logged in through Shop.login and the event, the same rows open their own screens.
        assertOpens(ChongzhiActivity.class, click(me, R.id.ll_chongzhi));
        assertOpens(DiscountActivity.class, click(me, R.id.ll_coupon));
        assertOpens(WebViewActivity.class, click(me, R.id.ll_hongbao));
        assertOpens(WebViewActivity.class, click(me, R.id.ll_jifen));
        assertOpens(SettingsActivity.class, click(me, R.id.iv_settings));
        Intent messages = click(me, R.id.rl_message);
        assertOpens(MessageCenterActivity.class, messages);
        MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class, messages).setup().get();
        assertEquals("消息中心", ((TextView) center.findViewById(R.id.tv_title)).getText().toString());
        // Each order row passes its index in this array as type, from "0" for all orders to "5"
        // for rl_wait_for_tuihuo.
        int[] rows = {R.id.rl_all_order, R.id.rl_wait_for_pay, R.id.rl_wait_for_send, R.id.rl_wait_for_receive,
                R.id.rl_wait_for_pinglun, R.id.rl_wait_for_tuihuo};
        for (int i = 0; i < rows.length; i++) {
            Intent intent = click(me, rows[i]);
            assertOpens(OrderListActivity.class, intent);
            assertEquals("" + i, intent.getStringExtra("type"));
        }
    }

    @Test
    public void settingsOpenTheAccountPagesAndClearTheCache() throws Exception {
        UserInfo user = Shop.login("13800000001");
        File cached = new File(AppDelegate.getAppContext().getCacheDir(), "page.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 2048 bytes in the cache dir show as 2.00KB. Clearing deletes the file, and the size
            // then shows 0K.
            out.write(new byte[2048]);
        }
        openMe();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, click(me, R.id.iv_settings)).setup().get();
        // getRootView reaches the settings layout's root, so all its rows and texts can be found
        // from one view.
        View page = settings.findViewById(R.id.rl_clear_cache).getRootView();
        assertEquals("用户0001", text(page, R.id.tv_user_name).getText().toString());
        assertEquals("2.00KB", text(page, R.id.tv_cache_size).getText().toString());
        page.findViewById(R.id.rl_clear_cache).performClick();
        assertFalse(cached.exists());
        assertEquals("0K", text(page, R.id.tv_cache_size).getText().toString());

        int[] rows = {R.id.rl_like, R.id.rl_discount, R.id.rl_address, R.id.rl_contact_service, R.id.rl_about_me};
        Class[] screens = {CollectActivity.class, DiscountActivity.class, MyAddressActivity.class, ServiceStandInActivity.class, WebViewActivity.class};
        for (int i = 0; i < rows.length; i++) {
            page.findViewById(rows[i]).performClick();
            assertOpens(screens[i], shadowOf(settings).getNextStartedActivity());
        }
        // After the contact-service row, Unicorn's static userInfo holds the logged-in uid as
        // userId.
        assertEquals(user.uid, ((YSFUserInfo) ReflectionHelpers.getStaticField(Unicorn.class, "userInfo")).userId);
    }

    @Test
    public void unreadCountReachesTheMeTabBadge() throws Exception {
        Shop.login("13800000001");
        openMe();
        TextView badge = text(tab(4), R.id.tv_tab_badge);
        // The unread count, 1 for this user, also appears on the fifth tab's badge.
        Shop.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void headerDrawsTheWaves() throws Exception {
        openMe();
        // The wave is the first child of rl_message's parent.
        WaveView wave = (WaveView) ((ViewGroup) me.findViewById(R.id.rl_message).getParent()).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(drawn));
        // Samples the middle column at its top and bottom rows: the top holds 0xffea5404 and the
        // bottom is opaque white.
        assertEquals(0xffea5404, drawn.getPixel(wave.getWidth() / 2, 1));
        assertEquals(0xffffffff, drawn.getPixel(wave.getWidth() / 2, wave.getHeight() - 1));
    }

    @Test
    public void closedMeTabNoLongerFollowsTheUser() throws Exception {
        openMe();
        // After destroy the tab no longer reacts to UpdateUserView, and the login prompt stays
        // although a user is logged in.
        controller.pause().stop().destroy();
        Shop.login("13800000001");
        EventBus.getDefault().post(new UpdateUserView());
        assertEquals(View.VISIBLE, me.findViewById(R.id.tv_login).getVisibility());
    }

    @Test
    public void wavesKeepOneAnimatorWhichStopsWhileTheViewIsDetached() throws Exception {
        openMe();
        // frames come only as the clock moves on, so an animator started here keeps running
        ShadowChoreographer.setPaused(true);
        WaveView wave = (WaveView) ((ViewGroup) me.findViewById(R.id.rl_message).getParent()).getChildAt(0);
        ViewGroup parent = (ViewGroup) wave.getParent();
        // Baseline count of running animators; a re-layout must not start another.
        int running = AnimationHandler.getAnimationCount();
        wave.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(running, AnimationHandler.getAnimationCount());

        // Counts are taken while the wave is detached: addView raises the count by one, and
        // removeView returns it to that count.
        parent.removeView(wave);
        running = AnimationHandler.getAnimationCount();
        parent.addView(wave, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(running + 1, AnimationHandler.getAnimationCount());
        parent.removeView(wave);
        assertEquals(running, AnimationHandler.getAnimationCount());
    }
}
