/*
 * Drives the checkout screens under Robolectric against StandInServer. Each case starts as the
 * user logged in during setUp and reaches ConfirmOrderActivity in one of two ways: through the
 * product page's buy buttons (buyNow), or from a prepared order intent (open). It then acts on the
 * screen's rows and checks both the views and the server's copy of the order through direct
 * Retrofit calls. Private activity fields are read by reflection through field, so renaming
 * orderFooterView, payList, payType, mId or goodsDetailModel breaks these cases. Server amounts
 * are in hundredths of a yuan and appear on screen as yuan with two decimals, so 4790 shows as
 * ¥47.90.
 */
package com.zendevo.kuaiba.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.Shop;
import com.zendevo.kuaiba.acitity.ConfirmOrderActivity;
import com.zendevo.kuaiba.acitity.DiscountActivity;
import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.acitity.MyAddressActivity;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.model.OrderModel;
import com.zendevo.kuaiba.wxapi.WXPayEntryActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;
import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;
import zendevo.xiaotan.com.netlib.HttpRequest;

import static com.zendevo.kuaiba.Shop.find;
import static com.zendevo.kuaiba.Shop.started;
import static com.zendevo.kuaiba.Shop.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Confirm order, address, coupon, remark, pay method and the three payments. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * The user returned by Shop.login in setUp. Its uid and token sign the direct server calls
     * made by processStatus and by the cases.
     */
    private UserInfo user;

    /**
     * Runs before each case. Shop.fresh is called before Shop.login, and every case then acts as
     * the user logged in here.
     */
    @Before
    public void setUp() throws Exception {
        Shop.fresh();
        user = Shop.login("13800000001");
    }

    // ------------------------------------------------------------ helpers

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // a field moved to a parent class throws NoSuchFieldException. Because the cast is
        // unchecked, a wrong T fails only where the caller uses the value.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Reads a TextView's text by id. The cast throws ClassCastException if the id names another
     * kind of view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The footer's price: the goods rows use the same id for theirs. */
    private static String price(ConfirmOrderActivity confirm) throws Exception {
        View footer = field(confirm, "orderFooterView");
        return ((TextView) footer.findViewById(R.id.tv_price)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean opensOrderList(Activity a) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue. This check
        // therefore consumes one started screen and must come before any other read of the next
        // started activity. It is true only for MainActivity started with the selectTabOrder extra
        // set to true.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())
                && next.getBooleanExtra("selectTabOrder", false);
    }

    /** Opens the product and buys it now, as a user does; returns the loaded confirmation screen. */
    private ConfirmOrderActivity buyNow(String goodId) throws Exception {
        final NormalGoodsDetailActivity detail = Robolectric.buildActivity(NormalGoodsDetailActivity.class,
                new Intent().putExtra("goods", goodId)).setup().get();
        // The buy buttons are tapped only once the detail screen's model field is non-null, that
        // is, after its data has arrived.
        Shop.waitFor(() -> field(detail, "goodsDetailModel") != null);
        // When rl_qianggou_now is visible, one tap buys. Otherwise tv_buy_now opens a popup, and
        // its 立即购买 entry is found in the latest popup window's content view and tapped.
        if (shown(detail, R.id.rl_qianggou_now)) {
            tap(detail.findViewById(R.id.rl_qianggou_now));
        } else {
            tap(detail.findViewById(R.id.tv_buy_now));
            View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            tap(find(window, "立即购买"));
        }
        // started yields the intent the detail screen sent, and open builds the confirmation
        // screen from it.
        return open(started(detail, ConfirmOrderActivity.class));
    }

    private static ConfirmOrderActivity open(Intent intent) throws Exception {
        final ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, intent).setup().get();
        // The screen counts as loaded once payList is non-empty. The cases read the footer and pay
        // rows only after this wait.
        Shop.waitFor(() -> !((List) field(confirm, "payList")).isEmpty());
        return confirm;
    }

    private static String orderId(ConfirmOrderActivity confirm) throws Exception {
        // mId is the order id held by the confirmation screen. The cases pass it to getOrderInfo
        // to check the server's copy of the order.
        return field(confirm, "mId");
    }

    private JSONObject server(retrofit2.Call<okhttp3.ResponseBody> call) throws Exception {
        // Runs the call synchronously on the calling thread and parses the whole response body as
        // one JSON object.
        return new JSONObject(call.execute().body().string());
    }

    /**
     * Returns the order's process_status as the server reports it. The cases expect "2" after a
     * completed balance or zero-price purchase, "1" after a failed WeChat or Alipay attempt, and
     * "15" when buying was refused for lack of an address.
     */
    private String processStatus(String orderId) throws Exception {
        return server(HttpRequest.getRetrofit().getOrderInfo(user.uid, user.token, orderId))
                .getJSONObject("data").getString("process_status");
    }

    // ------------------------------------------------------------ checkout

    @Test
    public void confirmOrderShowsGoodsAddressPriceAndPayRows() throws Exception {
        // Goods 102 costs ¥25.90 plus ¥8.00 shipping, so both the footer total and the amount to
        // pay are 25.90 + 8.00 = ¥33.90. The coupon text is empty and WeChat is the method checked
        // by default.
        ConfirmOrderActivity confirm = buyNow("102");
        View list = confirm.findViewById(R.id.lRecyclerView);
        assertNotNull(find(list, "青苹果"));
        assertNotNull(find(list, "x1"));
        assertNotNull(find(list, "¥25.90"));
        assertNotNull(find(list, "规格:3斤装"));
        assertEquals("张三    13800000000", text(confirm, R.id.tv_phone));
        assertEquals("浙江省杭州市西湖区文三路1号", text(confirm, R.id.tv_address));
        assertEquals("¥33.90", price(confirm));
        assertEquals("实付：¥33.90", text(confirm, R.id.tv_to_pay));
        assertEquals("¥8.00", text(confirm, R.id.tv_yunfei));
        assertEquals("", text(confirm, R.id.tv_coupon));
        assertTrue(shown(confirm, R.id.rl_weixin) && shown(confirm, R.id.rl_zhifubao) && shown(confirm, R.id.rl_balance));
        assertTrue(((CheckBox) confirm.findViewById(R.id.cb_weixin)).isChecked());
        // The balance option stays selectable because ¥1000.00 covers ¥33.90, and the not-enough
        // note stays hidden.
        assertEquals("(当前余额¥1000.00)", text(confirm, R.id.tv_balance_content));
        assertTrue(shown(confirm, R.id.cb_balance));
        assertFalse(shown(confirm, R.id.tv_balance_not_enough));
        assertTrue(shown(confirm, R.id.rl_bottom));
    }

    @Test
    public void pickedAddressIsSetOnTheOrderAndShown() throws Exception {
        // Adds a second address, so the picker lists both the default 张三 entry and 李四.
        StandInServer.addAddress(user.uid);
        final ConfirmOrderActivity confirm = buyNow("101");
        tap(confirm.findViewById(R.id.tv_phone));
        Intent intent = started(confirm, MyAddressActivity.class);

        final MyAddressActivity addresses = Robolectric.buildActivity(MyAddressActivity.class, intent).setup().get();
        Shop.waitFor(() -> find(addresses.findViewById(R.id.lRecyclerView), "李四  13900000000") != null);
        assertNotNull(find(addresses.findViewById(R.id.lRecyclerView), "[默认] 张三  13800000000"));
        tap(find(addresses.findViewById(R.id.lRecyclerView), "李四  13900000000"));
        // Tapping an address finishes the picker. No receiveResult is delivered here, yet the
        // confirmation screen still switches to the picked address.
        assertTrue(addresses.isFinishing());

        Shop.waitFor(() -> text(confirm, R.id.tv_phone).startsWith("李四"));
        assertEquals("浙江省杭州市西湖区文二路2号", text(confirm, R.id.tv_address));
        // The choice is stored on the server order as well: its ship_address consignee becomes 李四.
        assertEquals("李四", server(HttpRequest.getRetrofit().getOrderInfo(user.uid, user.token, orderId(confirm)))
                .getJSONObject("data").getJSONObject("ship_address").getString("consignee"));
    }

    @Test
    public void withoutAddressBuyingCreatesNothing() throws Exception {
        // With no address the screen shows tv_no_address, and tapping buy only raises a toast.
        StandInServer.clearAddresses(user.uid);
        ConfirmOrderActivity confirm = buyNow("101");
        assertTrue(shown(confirm, R.id.tv_no_address));
        tap(confirm.findViewById(R.id.tv_buy));
        Shop.waitFor(() -> "您还没有选择收货地址".equals(ShadowToast.getTextOfLatestToast()));
        // Shop.settle runs before the server read and the start-queue check, and after it the
        // order is still at "15" and no screen has been started.
        Shop.settle();
        assertEquals("15", processStatus(orderId(confirm)));
        assertNull(shadowOf(confirm).getNextStartedActivity());
    }

    @Test
    public void pickedCouponLowersThePrice() throws Exception {
        // Goods 301 ships free and costs ¥99.00, which is above the 50 threshold of the 新人满50减10
        // coupon.
        final ConfirmOrderActivity confirm = buyNow("301");
        assertEquals("¥99.00", price(confirm));
        assertEquals("免运费", text(confirm, R.id.tv_yunfei));
        tap(confirm.findViewById(R.id.tv_coupon));
        Intent intent = started(confirm, DiscountActivity.class);
        // is_check opens the coupon page for choosing. Compare
        // openedPlainlyTheCouponPageListsCoupons, where the same tap does not finish the page.
        assertTrue(intent.getBooleanExtra("is_check", false));

        final DiscountActivity coupons = Robolectric.buildActivity(DiscountActivity.class, intent).setup().get();
        Shop.waitFor(() -> find(coupons.findViewById(R.id.lRecyclerView), "新人满50减10") != null);
        tap(find(coupons.findViewById(R.id.lRecyclerView), "新人满50减10"));
        // Picking a coupon sets COUPON_RESULT with a data intent. Robolectric does not pass
        // results back by itself, so the intent is handed to the confirmation screen with
        // receiveResult.
        assertEquals(ConfirmOrderActivity.COUPON_RESULT, shadowOf(coupons).getResultCode());
        Intent data = shadowOf(coupons).getResultIntent();

        shadowOf(confirm).receiveResult(intent, ConfirmOrderActivity.COUPON_RESULT, data);
        // The total becomes 99.00 − 10.00 = ¥89.00, and the coupon label then shows the condition
        // and the discount as 满50.00元减10元.
        Shop.waitFor(() -> price(confirm).equals("¥89.00"));
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals("满50.00元减10元", text(confirm, R.id.tv_coupon));
    }

    @Test
    public void openedPlainlyTheCouponPageListsCoupons() throws Exception {
        final DiscountActivity coupons = Robolectric.buildActivity(DiscountActivity.class).setup().get();
        Shop.waitFor(() -> find(coupons.findViewById(R.id.lRecyclerView), "新人满50减10") != null);
        assertEquals("我的优惠券", text(coupons, R.id.tv_title));
        tap(find(coupons.findViewById(R.id.lRecyclerView), "新人满50减10"));
        // Without is_check, tapping a coupon leaves the page open.
        assertFalse(coupons.isFinishing());
    }

    @Test
    public void balancePayWithRemark() throws Exception {
        final ConfirmOrderActivity confirm = buyNow("101");
        // rl_balance switches the pay method from WeChat to balance, so the tap on tv_buy opens
        // the balance confirmation dialog.
        tap(confirm.findViewById(R.id.rl_balance));
        ((EditText) confirm.findViewById(R.id.et_remark)).setText("请放门口");
        tap(confirm.findViewById(R.id.tv_buy));
        Shop.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Goods 101 totals ¥47.90, which the dialog splits into whole yuan "47" and hundredths
        // "90".
        assertEquals("47", ((TextView) dialog.findViewById(R.id.tv_confirm_totalprice)).getText().toString());
        assertEquals("90", ((TextView) dialog.findViewById(R.id.tv_confirm_after_dot)).getText().toString());

        tap(dialog.findViewById(R.id.tv_confirm_zhifu));
        Shop.waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(opensOrderList(confirm));
        assertTrue(confirm.isFinishing());
        // The balance is returned in hundredths: 100000 − 4790 = 95210, that is, ¥1000.00 less
        // ¥47.90.
        assertEquals("95210", server(HttpRequest.getRetrofit().getBalanceInfo(user.token, user.uid)).getString("data"));
        JSONObject order = server(HttpRequest.getRetrofit().getOrderInfo(user.uid, user.token, orderId(confirm))).getJSONObject("data");
        assertEquals("2", order.getString("process_status"));
        // The remark typed before buying is saved on the server order.
        assertEquals("请放门口", order.getString("remark"));
    }

    @Test
    public void nothingToPayGoesStraightToTheOrderList() throws Exception {
        // addCoupon returns a coupon id, which is attached to the prepared order through setCoupon
        // before the confirmation screen is built. The screen therefore loads an order that is
        // already discounted.
        String coupon = StandInServer.addCoupon(user.uid);
        final NormalGoodsDetailActivity detail = Robolectric.buildActivity(NormalGoodsDetailActivity.class,
                new Intent().putExtra("goods", "301")).setup().get();
        Shop.waitFor(() -> field(detail, "goodsDetailModel") != null);
        tap(detail.findViewById(R.id.rl_qianggou_now));
        Intent intent = started(detail, ConfirmOrderActivity.class);
        server(HttpRequest.getRetrofit().setCoupon(user.token, user.uid, intent.getStringExtra("order_id"), coupon));
        final ConfirmOrderActivity confirm = open(intent);
        // A ¥100 coupon on the ¥99.00 item makes the total show as ¥0.00, not as a negative
        // amount.
        assertEquals("立减100元", text(confirm, R.id.tv_coupon));
        assertEquals("¥0.00", price(confirm));

        // With nothing to pay, the buy tap creates the order and opens the order list with no
        // payment step. The server status is the same "2" as after a balance payment.
        tap(confirm.findViewById(R.id.tv_buy));
        Shop.waitFor(() -> "生成订单成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(opensOrderList(confirm));
        assertEquals("2", processStatus(orderId(confirm)));
    }

    @Test
    public void weChatPayWithoutWeChatAndItsResultScreen() throws Exception {
        ConfirmOrderActivity confirm = buyNow("101");
        tap(confirm.findViewById(R.id.tv_buy));
        // WeChat is the default method. With no WeChat client installed, the order is still
        // created but stays at status "1".
        Shop.waitFor(() -> "您还未安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", processStatus(orderId(confirm)));

        ZendevoPreferences prefs = new ZendevoPreferences(AppDelegate.getAppContext());
        // The result screen is driven by calling onResp directly with a PayResp, in the form the
        // WeChat SDK delivers it.
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_OK;
        result.onResp(resp);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // A success result stores web-pay errno "0" and opens the order list.
        assertEquals("0", prefs.getWebPayErrno());
        assertTrue(opensOrderList(result));
        assertTrue(result.isFinishing());
    }

    @Test
    public void failedWeChatResultWithGroupBuyPendingOpensNoOrderList() throws Exception {
        ZendevoPreferences prefs = new ZendevoPreferences(AppDelegate.getAppContext());
        // Stores a pending group-buy value in preferences before the result arrives.
        prefs.setPinTuanPay("88");
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        result.onResp(resp);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals("1", prefs.getWebPayErrno());
        // A cancelled payment stores errno "1" and starts no screen, and the stored group-buy
        // value is cleared to an empty string.
        assertNull(shadowOf(result).getNextStartedActivity());
        assertEquals("", prefs.getPinTuanPay());
    }

    @Test
    public void alipayAnswersUnpaid() throws Exception {
        final ConfirmOrderActivity confirm = buyNow("101");
        tap(confirm.findViewById(R.id.rl_zhifubao));
        // rl_zhifubao selects Alipay. The payment reports failure here, yet the screen still opens
        // the order list and finishes, and the order stays at "1".
        tap(confirm.findViewById(R.id.tv_buy));
        Shop.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(opensOrderList(confirm));
        assertTrue(confirm.isFinishing());
        assertEquals("1", processStatus(orderId(confirm)));
    }

    @Test
    public void closedConfirmScreenLeavesTheEventBus() throws Exception {
        // The data field of prepareOrder's response is the order id. With pre_order set to true,
        // the confirmation screen is built for that order without going through the product page.
        String body = HttpRequest.getRetrofit().prepareOrder("android", user.token, user.uid, "101", "1").execute().body().string();
        ActivityController<ConfirmOrderActivity> confirm = Robolectric.buildActivity(ConfirmOrderActivity.class,
                new Intent().putExtra("order_id", new JSONObject(body).getString("data")).putExtra("pre_order", true)).setup();
        // Runs the full teardown in order (pause, stop, destroy), after which the activity must no
        // longer be registered on the default EventBus. A registration left behind would keep the
        // destroyed activity reachable from the bus.
        confirm.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(confirm.get()));
    }

    // ------------------------------------------------------------ footer

    @Test
    public void footerSetsPayMethodCouponTextAndBalance() throws Exception {
        ConfirmOrderActivity confirm = buyNow("101");
        // Drives the footer directly, without the server, to check how its inputs map to views and
        // fields.
        ConfirmOrderActivity.OrderFooterView footer = field(confirm, "orderFooterView");

        // When WeChat ("1") is missing, the first listed method "2" becomes payType and the WeChat
        // row hides. Once "1" is listed again, it is chosen.
        footer.updatePayList(Arrays.asList("2", "3"));
        assertEquals("2", field(confirm, "payType"));
        assertFalse(shown(confirm, R.id.rl_weixin));
        footer.updatePayList(Arrays.asList("1", "2", "3"));
        assertEquals("1", field(confirm, "payType"));

        // Amounts are in hundredths: for coupon type 2, conditions 10000 and price 1050 render as
        // 满100.00元减10.50元.
        JSONObject order = new JSONObject("{\"price\":\"4790\",\"coupon_price\":\"0\",\"total_price\":\"3990\","
                + "\"deliver_price\":\"800\",\"is_free_shipping\":\"0\",\"coupon\":{\"type\":\"2\","
                + "\"conditions\":\"10000\",\"price\":\"1050\"}}");
        footer.updateUI(new OrderModel(order));
        assertEquals("满100.00元减10.50元", text(confirm, R.id.tv_coupon));
        // With type 1, price 1000 renders as 立减10元, in whole yuan without decimals.
        order.getJSONObject("coupon").put("type", "1").put("price", "1000");
        footer.updateUI(new OrderModel(order));
        assertEquals("立减10元", text(confirm, R.id.tv_coupon));

        // Here the order price is 4790. A balance of exactly 4790 keeps cb_balance shown, while
        // one hundredth less hides it and shows the not-enough note.
        footer.updateBalanceInfo("4790");
        assertTrue(shown(confirm, R.id.cb_balance));
        footer.updateBalanceInfo("4789");
        assertFalse(shown(confirm, R.id.cb_balance));
        assertTrue(shown(confirm, R.id.tv_balance_not_enough));
    }
}
