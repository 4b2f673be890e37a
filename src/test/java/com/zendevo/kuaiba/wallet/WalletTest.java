/*
 * Robolectric tests for the wallet: the recharge screen and its payment sheet, the balance on the
 * me tab, and the consumption history with its paging. setUp logs in one fixed account whose
 * server balance is read back through balance(), in hundredths ("100000" shows as 1000.00).
 * payOrderByBalance spends from that balance on goods 101 through the same API calls the checkout
 * uses. The recharge controller is kept in a field so that tearDown can destroy any recharge
 * screen a test left open.
 */
package com.zendevo.kuaiba.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.Shop;
import com.zendevo.kuaiba.acitity.ChongzhiActivity;
import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.acitity.WalletConsumeHistoryActivity;
import com.zendevo.kuaiba.model.WalletConsumeHistoryRsp;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;
import com.zendevo.kuaiba.widget.lrecycler.adapter.WalletConsumeHistoryAdapter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import standin.server.StandInServer;
import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.netlib.HttpRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Its token and uid sign every direct API call these tests make.
     */
    private UserInfo user;
    /**
     * Null unless a recharge screen is open. A test that destroys the screen itself sets this to
     * null so that tearDown does not destroy it twice.
     */
    private ActivityController<ChongzhiActivity> recharge;

    @Before
    public void setUp() throws Exception {
        Shop.fresh();
        user = Shop.login("13800000001");
    }

    /** Ends the recharge screen, so that it leaves the event bus as it does when the user leaves it. */
    @After
    public void tearDown() {
        if (recharge != null) {
            recharge.pause().stop().destroy();
        }
    }

    /** The recharge screen, opened and waited for until its balance and offers show. */
    private ChongzhiActivity openRecharge() throws Exception {
        recharge = Robolectric.buildActivity(ChongzhiActivity.class).setup();
        final ChongzhiActivity activity = recharge.get();
        final RecyclerView items = (RecyclerView) activity.findViewById(R.id.recharge_items);
        final TextView balance = (TextView) activity.findViewById(R.id.tv_yue);
        // Waits for the three offers and for a balance other than "0.00". The wait therefore
        // passes only for a non-zero balance, such as this account's 1000.00.
        Shop.waitFor(() -> items.getChildCount() == 3 && !"0.00".equals(balance.getText().toString()));
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Runs the tasks the click posted to the main looper before the caller inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog waitForDialog() throws Exception {
        // Waits until the latest dialog exists and is showing, then returns that same dialog.
        Shop.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private String balance() throws Exception {
        // The data field holds the balance in hundredths, e.g. "100000" for 1000.00.
        String body = HttpRequest.getRetrofit().getBalanceInfo(user.token, user.uid).execute().body().string();
        return new JSONObject(body).getString("data");
    }

    /** Pays goods 101 by balance through the server's API, as the checkout does. */
    private void payOrderByBalance() throws Exception {
        // Prepares an order for one unit of goods 101. Its data is the order id that createOrder
        // and balancePay both need, in that order.
        String body = HttpRequest.getRetrofit().prepareOrder("android", user.token, user.uid, "101", "1").execute().body().string();
        String orderId = new JSONObject(body).getString("data");
        HttpRequest.getRetrofit().createOrder(user.token, user.uid, orderId).execute().body().string();
        body = HttpRequest.getRetrofit().balancePay(orderId, user.uid, user.token, "1").execute().body().string();
        // An errno of "0" marks a successful balance payment.
        assertEquals("0", new JSONObject(body).getString("errno"));
    }

    @Test
    public void rechargeScreenShowsBalanceAndOffersAndRechargesATappedOfferOrATypedAmount() throws Exception {
        ChongzhiActivity activity = openRecharge();
        assertEquals("1000.00", text(activity.getWindow().getDecorView(), R.id.tv_yue));
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.recharge_items);
        // Offers are laid out three to a row.
        assertEquals(3, ((GridLayoutManager) items.getLayoutManager()).getSpanCount());
        assertEquals("充100元", text(items.getChildAt(0), R.id.tv_recharge_price));
        assertEquals("送10元", text(items.getChildAt(0), R.id.tv_largess_price));

        // Tapping the second offer opens the confirm sheet for 300, and its back button closes the
        // sheet again.
        items.getChildAt(1).performClick();
        Dialog sheet = waitForDialog();
        assertEquals("300", text(sheet.getWindow().getDecorView(), R.id.tv_confirm_recharge_value));
        click(sheet.getWindow().getDecorView(), R.id.iv_back);
        assertFalse(sheet.isShowing());

        ((EditText) activity.findViewById(R.id.tv_recharge_value)).setText("50");
        click(activity.getWindow().getDecorView(), R.id.tv_recharge_now);
        Shop.waitFor(() -> sheet.isShowing());
        assertEquals("50", text(sheet.getWindow().getDecorView(), R.id.tv_confirm_recharge_value));
    }

    @Test
    public void emptyOrFractionalTypedAmountIsRefusedAndTheClosedScreenLeavesTheEventBus() throws Exception {
        ChongzhiActivity activity = openRecharge();
        // An empty amount and a fractional one ("12.5") are each refused with a toast, and no
        // dialog is ever created.
        click(activity.getWindow().getDecorView(), R.id.tv_recharge_now);
        Shop.settle();
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.tv_recharge_value)).setText("12.5");
        click(activity.getWindow().getDecorView(), R.id.tv_recharge_now);
        Shop.settle();
        assertEquals("请输入整数金额", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The screen is destroyed here, and recharge is cleared so that tearDown skips it.
        recharge.pause().stop().destroy();
        recharge = null;
        // Once destroyed, the activity must no longer be registered on the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void rechargeOrderOffersWechatAndAlipayWhichBothAnswerUnpaid() throws Exception {
        ChongzhiActivity activity = openRecharge();
        ((RecyclerView) activity.findViewById(R.id.recharge_items)).getChildAt(0).performClick();
        View sheet = waitForDialog().getWindow().getDecorView();
        // The sheet offers WeChat and Alipay. Confirming without a choice uses WeChat, which
        // reports that its client is not installed.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.ll_weixin_pay).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.ll_zhifubao_pay).getVisibility());

        click(sheet, R.id.tv_confirm_zhifu);
        Shop.waitFor(() -> "您还未安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));

        // Choosing Alipay and confirming ends in a failed payment. The sheet closes, and both the
        // server balance and the shown balance stay unchanged.
        click(sheet, R.id.ll_zhifubao_pay);
        click(sheet, R.id.tv_confirm_zhifu);
        Shop.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("100000", balance());
        assertEquals("1000.00", text(activity.getWindow().getDecorView(), R.id.tv_yue));
    }

    @Test
    public void backOnTheMeTabTheBalanceIsTheServers() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Lets 2600 ms of timed startup work on the main screen run before the tabs are tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        ((ViewGroup) main.findViewById(R.id.ll_tabs)).getChildAt(4).performClick();
        Shop.waitFor(() -> "¥1000.00".equals(text(main.getWindow().getDecorView(), R.id.tv_chongzhi)));

        click(main.getWindow().getDecorView(), R.id.ll_chongzhi);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChongzhiActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is stopped while the payment is made and then restarted, so the new
        // balance can only come from reloading on resume.
        controller.pause().stop();
        payOrderByBalance();
        controller.restart().resume();
        long fen = Long.parseLong(balance());
        // Formats the server's hundredths as yuan with two decimals. For example, 96010 becomes
        // "¥960.10".
        Shop.waitFor(() -> String.format("¥%.2f", fen / 100f).equals(text(main.getWindow().getDecorView(), R.id.tv_chongzhi)));
    }

    @Test
    public void historyShowsTheBalancePaymentAndLoadMoreEndsAfterTheLastPage() throws Exception {
        payOrderByBalance();
        // Amount paid in hundredths, the starting 100000 minus what remains.
        long paid = 100000 - Long.parseLong(balance());
        ChongzhiActivity screen = openRecharge();
        // The detail link opens the history screen, and its intent is passed on to build that
        // screen.
        click(screen.getWindow().getDecorView(), R.id.tv_detail);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        WalletConsumeHistoryActivity activity = Robolectric.buildActivity(WalletConsumeHistoryActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.lRecyclerView);
        Shop.waitFor(() -> list.findViewById(R.id.tv_consume_money) != null);
        assertEquals("余额支付", text(list, R.id.tv_consume_type));
        assertTrue(text(list, R.id.tv_consume_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The amount shows with a minus sign and two decimals. For example, paid 3990 gives
        // "-39.90".
        assertEquals(String.format("-%d.%02d", paid / 100, paid % 100), text(list, R.id.tv_consume_money));

        // An idle scroll state triggers load-more. With only one payment there is no next page, so
        // the list stays at one row and shows the end-of-list text.
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        Shop.settle();
        assertEquals(1, rows(list));
        assertNotNull(Shop.find(list, "没有更多内容了"));
    }

    @Test
    public void historyLoadsItsNextPageAtTheEnd() throws Exception {
        // Runs ORDER_PAGE_SIZE + 1 payments (i from 0 up to and including the size), one more than
        // a single page holds.
        for (int i = 0; i <= StandInServer.ORDER_PAGE_SIZE; i++) {
            payOrderByBalance();
        }
        WalletConsumeHistoryActivity activity = Robolectric.buildActivity(WalletConsumeHistoryActivity.class).setup().get();
        Field field = WalletConsumeHistoryActivity.class.getDeclaredField("walletConsumeHistoryItemList");
        field.setAccessible(true);
        // The list object is kept, and the waits below rely on the activity appending to this same
        // list instead of replacing it.
        List<?> lines = (List<?>) field.get(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.lRecyclerView);
        Shop.waitFor(() -> lines.size() == StandInServer.ORDER_PAGE_SIZE);
        // Scrolling to the end and then reporting an idle scroll state asks for the next page,
        // which adds the one remaining payment.
        list.scrollToPosition(lines.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        Shop.waitFor(() -> lines.size() == StandInServer.ORDER_PAGE_SIZE + 1);
    }

    @Test
    public void incomeLinesShowPlusAndAllOthersMinus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two lines whose type values are "1" and "2". The adapter shows the first with a plus
        // sign and the second with a minus sign.
        String data = "{\"lists\":[{\"type\":\"1\",\"type_str\":\"充值\",\"create_time\":\"2024-05-01 10:00\",\"consume_num\":\"110.00\"},"
                + "{\"type\":\"2\",\"type_str\":\"余额支付\",\"create_time\":\"2024-05-02 10:00\",\"consume_num\":\"47.90\"}]}";
        WalletConsumeHistoryAdapter adapter = new WalletConsumeHistoryAdapter(activity, activity);
        adapter.setDataList(new Gson().fromJson(data, WalletConsumeHistoryRsp.class).getLists());
        String[] expected = {"+110.00", "-47.90"};
        for (int i = 0; i < expected.length; i++) {
            // Each row gets a new holder inflated into a throwaway FrameLayout with view type 0,
            // then binds position i.
            SuperViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(expected[i], text(holder.itemView, R.id.tv_consume_money));
        }
    }

    /**
     * Counts the views with id tv_consume_money in the tree, one per history row. It stops
     * descending at a match.
     */
    private static int rows(View view) {
        if (view.getId() == R.id.tv_consume_money) {
            return 1;
        }
        int n = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += rows(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }
}
