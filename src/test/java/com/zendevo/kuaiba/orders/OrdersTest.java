/*
 * Exercises the customer order screens end to end against a local test server: the order tab list,
 * its paging, the Me tab's shortcut rows, the per-row buttons and the order detail screen. Helper
 * methods first create orders through the same ApiService calls the app uses, so each test starts
 * with known server state. Screen helpers then build activities with Robolectric and read rows
 * back as order ids and visible texts. Waits go through Shop.waitFor, because list loads and
 * button actions answer through callbacks posted to the main looper. Two tests swap HttpRequest's
 * static service to force failures and put it back in a finally block.
 */
package com.zendevo.kuaiba.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.Shop;
import com.zendevo.kuaiba.acitity.ApplyReGoodsActivity;
import com.zendevo.kuaiba.acitity.ApplyRefundActivity;
import com.zendevo.kuaiba.acitity.CommentMainActivity;
import com.zendevo.kuaiba.acitity.ExpressActivity;
import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.acitity.OrderDetailActivity;
import com.zendevo.kuaiba.acitity.OrderListActivity;
import com.zendevo.kuaiba.acitity.PassedRefundActivity;
import com.zendevo.kuaiba.fragment.MeFragment;
import com.zendevo.kuaiba.fragment.OrderFragment;
import com.zendevo.kuaiba.model.OrderDetailModel;
import com.zendevo.kuaiba.model.OrderItemModel;
import com.zendevo.kuaiba.model.OrderModel;
import com.zendevo.kuaiba.model.UpdateOrderListEvent;
import com.zendevo.kuaiba.widget.lrecycler.adapter.OrderListAdapter;
import com.zendevo.kuaiba.widget.lrecycler.adapter.SuperViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import standin.server.StandInServer;
import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.netlib.ApiService;
import zendevo.xiaotan.com.netlib.HttpRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Orders from the order tab, the Me tab's order rows and the order detail, against
 * the stand-in server. A tall screen shows every row of a page at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class OrdersTest {

    /**
     * The logged-in user whose token and uid sign every direct API call below.
     */
    private UserInfo user;
    /**
     * The app's own Retrofit service, captured before any test swaps it, so the failure tests can
     * restore it afterwards.
     */
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        // The server is reset before logging in, so each test sees only the orders it creates
        // itself.
        Shop.fresh();
        user = Shop.login("13800000001");
        api = HttpRequest.getRetrofit();
    }

    // orders made on the server

    private static String data(Call<ResponseBody> call) throws Exception {
        // The whole reply is used as the assertion message, so a failing call shows the server's
        // error in the test output; optString gives an empty string when data is absent.
        JSONObject reply = new JSONObject(call.execute().body().string());
        assertEquals(reply.toString(), "0", reply.optString("errno"));
        return reply.optString("data");
    }

    /** A created, unpaid order of one line with the pay method chosen, as the checkout leaves it. */
    private String order(String goodId, String count, String payType) throws Exception {
        // The calls must go in this order: prepareOrder returns the new order's id, the pay method
        // is set on that id, and createOrder then submits it.
        String id = data(api.prepareOrder("android", user.token, user.uid, goodId, count));
        data(api.updatePayMethod(user.token, user.uid, id, payType));
        data(api.createOrder(user.token, user.uid, id));
        return id;
    }

    /**
     * Good 101 once with pay type 3, which the detail test shows is the balance method, paid from
     * the balance; by the list test's numbers this costs 47.90, or 4790 when counted in fen.
     */
    private String paidOrder() throws Exception {
        String id = order("101", "1", "3");
        data(api.balancePay(id, user.uid, user.token, "1"));
        return id;
    }

    /**
     * Shipping needs a paid order; shipOrder returns false if the server could not move it on,
     * which fails the test here rather than later.
     */
    private String shippedOrder() throws Exception {
        String id = paidOrder();
        assertTrue(StandInServer.shipOrder(id));
        return id;
    }

    /**
     * Reads the server's own view of an order, so a test can check a click's effect on the server
     * and not only on screen.
     */
    private JSONObject info(String id) throws Exception {
        return new JSONObject(data(api.getOrderInfo(user.uid, user.token, id)));
    }

    // screens

    private ActivityController<MainActivity> main;

    /** MainActivity after the splash with the given tab chosen. */
    private MainActivity tab(int index) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main looper is paused under Robolectric, so delayed posts up to 2600 ms of looper
        // time are run here before any tab can be clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        ((ViewGroup) main.get().findViewById(R.id.ll_tabs)).getChildAt(index).performClick();
        // The tab click may post its fragment work, so the looper is drained before the fragment
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /**
     * Returns the first attached fragment of the given type, or null if none is attached.
     */
    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * The fragment must already have a view, so it is called only after the tab or screen is set
     * up.
     */
    private static RecyclerView list(Fragment orderFragment) {
        return (RecyclerView) orderFragment.getView().findViewById(R.id.lRecyclerView);
    }

    /** The order ids of the rows shown, top to bottom. */
    private static List<String> rows(RecyclerView rv) {
        // Positions that are not laid out have no holder, and rows without an order-number view,
        // such as a footer, are skipped, so only real order rows are counted.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
            TextView number = vh == null ? null : (TextView) vh.itemView.findViewById(R.id.tv_order_number);
            if (number != null) {
                // The shown text carries a label prefix before the id; removing it gives the bare
                // id that the API helpers return.
                ids.add(number.getText().toString().replace("订单号：", ""));
            }
        }
        return ids;
    }

    private static View row(RecyclerView rv, String id) {
        // The id must be among the shown rows; callers reach this only after a wait or assertion
        // has found it.
        return rv.findViewHolderForAdapterPosition(rows(rv).indexOf(id)).itemView;
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden view gives null rather than its stale text, so an expected null in a test means
        // the view is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void waitForState(final RecyclerView rv, final String id, final String state) throws Exception {
        // The && makes sure row() runs only once the id is listed, since row() needs a laid-out
        // holder for it.
        Shop.waitFor(() -> rows(rv).contains(id) && state.equals(text(row(rv, id), R.id.tv_order_state)));
    }

    private static void waitForToast(final String toast) throws Exception {
        // Compares with the latest toast only, so an earlier toast of the same text from another
        // step must not be mistaken for this one.
        Shop.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A text of the order detail's header row; null while not shown. */
    private static String header(Activity detail, int id) {
        // Position 0 of the detail screen's list is the header row carrying the state, time,
        // address and logistics link.
        RecyclerView.ViewHolder vh = ((RecyclerView) detail.findViewById(R.id.lRecyclerView)).findViewHolderForAdapterPosition(0);
        return vh == null ? null : text(vh.itemView, id);
    }

    /** Opens the started plain screen; returns its title and content. */
    private static String plainScreen(Intent intent, Class<? extends Activity> type) {
        // Fails early if the click started a different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.tv_title)).getText() + "|"
                + ((TextView) screen.findViewById(R.id.tv_content)).getText();
        // Pressing back must finish the screen, so every plain screen checked here is also left
        // closed.
        screen.findViewById(R.id.tv_back).performClick();
        assertTrue(screen.isFinishing());
        return shown;
    }

    // the order tab

    @Test
    public void orderTabListsOrdersWithStateAndButtonsAndReloadsOnEvent() throws Exception {
        // Two of good 101 at 39.90 plus 8.00 delivery gives the 87.80 that the unpaid row must
        // show.
        String unpaid = order("101", "2", "1");
        String paid = paidOrder();
        RecyclerView rv = list(fragment(tab(3), OrderFragment.class));
        // Waiting for the paid order also waits for the first load to finish, as it is the newest
        // row.
        waitForState(rv, paid, "已支付");
        // Rows are listed newest first, so the paid order, made second, comes before the unpaid
        // one.
        assertEquals(paid + "," + unpaid, String.join(",", rows(rv)));

        View row = row(rv, unpaid);
        assertEquals("未支付", text(row, R.id.tv_order_state));
        assertEquals("需付 87.80元", text(row, R.id.tv_all_price));
        assertEquals("共2件商品", text(row, R.id.tv_name));
        assertEquals("取消订单", text(row, R.id.tv_cancel_order));
        assertEquals("立即支付", text(row, R.id.tv_go_pay));
        row = row(rv, paid);
        assertEquals("实付 47.90元", text(row, R.id.tv_all_price));
        assertEquals("申请退款", text(row, R.id.tv_cancel_order));
        // A paid row offers only a refund on the left; the right button is hidden.
        assertNull(text(row, R.id.tv_go_pay));

        String added = order("201", "1", "2");
        // Posting the update event reloads the list from the server, which now holds a third
        // order.
        EventBus.getDefault().post(new UpdateOrderListEvent());
        Shop.waitFor(() -> rows(rv).size() == 3);
        assertEquals(added, rows(rv).get(0));
    }

    // paging

    /** The user scrolls to the end of the list, where the scroll comes to rest. */
    private static void scrollToEnd(RecyclerView rv) {
        // scrollToPosition moves the list without a drag, so the looper is drained to lay out the
        // last rows and the idle scroll state is then delivered by hand.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void loadMoreAppendsTheNextPageThenSaysNoMoreAndAResumeStartsAtPageOne() throws Exception {
        List<String> ids = new ArrayList<>();
        // Two more orders than a page yields one full page and a second page of two; each id is
        // put first, so the list matches the server's newest-first order.
        for (int i = 0; i < StandInServer.ORDER_PAGE_SIZE + 2; i++) {
            ids.add(0, order("202", "1", "1"));
        }
        final RecyclerView rv = list(fragment(tab(3), OrderFragment.class));
        Shop.waitFor(() -> rows(rv).size() == StandInServer.ORDER_PAGE_SIZE);
        assertEquals(ids.subList(0, StandInServer.ORDER_PAGE_SIZE), rows(rv));

        // The first scroll to the end loads page two and appends it, with no end-of-list footer
        // yet.
        scrollToEnd(rv);
        Shop.waitFor(() -> rows(rv).size() == ids.size());
        assertEquals(ids, rows(rv));
        assertNull(Shop.find(rv, "没有更多内容了"));

        // A second scroll finds no more pages; the footer text appears and the rows stay
        // unchanged.
        scrollToEnd(rv);
        Shop.settle();
        assertNotNull(Shop.find(rv, "没有更多内容了"));
        assertEquals(ids, rows(rv));

        // A pause and resume reload from page one: only a page of rows remains and the footer is
        // gone, and a further scroll must again fetch page two, so the page count was reset.
        main.pause().resume();
        Shop.waitFor(() -> rows(rv).size() == StandInServer.ORDER_PAGE_SIZE);
        assertEquals(ids.subList(0, StandInServer.ORDER_PAGE_SIZE), rows(rv));
        assertNull(Shop.find(rv, "没有更多内容了"));
        scrollToEnd(rv);
        Shop.waitFor(() -> rows(rv).size() == ids.size());
    }

    // the Me tab's order rows

    @Test
    public void meTabOrderRowOpensTheListOfThatType() throws Exception {
        // One unpaid and one paid order, so the waiting-for-payment list must show exactly one
        // row.
        String unpaid = order("101", "1", "1");
        paidOrder();
        MainActivity activity = tab(4);
        // The waiting-for-payment row of the Me tab starts the order list screen with its type in
        // the intent.
        fragment(activity, MeFragment.class).getView().findViewById(R.id.rl_wait_for_pay).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), intent.getComponent().getClassName());

        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
        assertEquals("待付款", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        // The order list screen hosts the same list fragment in fl_content.
        final RecyclerView rv = list(list.getSupportFragmentManager().findFragmentById(R.id.fl_content));
        waitForState(rv, unpaid, "未支付");
        // Settling lets any late load finish before counting, so a second matching row could not
        // slip in afterwards.
        Shop.settle();
        assertEquals(1, rows(rv).size());
    }

    // pay, cancel and confirm from the list

    @Test
    public void listActionsPayCancelAndConfirmChangeTheOrderAndReload() throws Exception {
        // One unpaid order per pay method, 3, 1 and 2, plus a shipped one whose right button
        // confirms receipt.
        String byBalance = order("101", "1", "3");
        String byWechat = order("102", "1", "1");
        String byAlipay = order("103", "1", "2");
        String shipped = shippedOrder();
        // The balance is read before paying, so the deduction can be checked afterwards.
        long balance = Long.parseLong(data(api.getBalanceInfo(user.token, user.uid)));
        RecyclerView rv = list(fragment(tab(3), OrderFragment.class));
        waitForState(rv, shipped, "配送中");

        row(rv, byBalance).findViewById(R.id.tv_go_pay).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The confirm dialog splits 47.90 into whole and fractional parts, 47 and 90.
        assertEquals("47", ((TextView) confirm.findViewById(R.id.tv_confirm_totalprice)).getText().toString());
        assertEquals("90", ((TextView) confirm.findViewById(R.id.tv_confirm_after_dot)).getText().toString());
        confirm.findViewById(R.id.tv_confirm_zhifu).performClick();
        waitForState(rv, byBalance, "已支付");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isShowing());
        // The balance drops by 4790, that is 47.90 counted in fen.
        assertEquals(balance - 4790, Long.parseLong(data(api.getBalanceInfo(user.token, user.uid))));

        row(rv, byWechat).findViewById(R.id.tv_go_pay).performClick();
        // The method 1 order needs a client app that the test device lacks, and the method 2 order
        // fails to pay; afterwards both orders stay unpaid with process_status 1.
        waitForToast("您还未安装微信客户端");
        row(rv, byAlipay).findViewById(R.id.tv_go_pay).performClick();
        waitForToast("支付失败");
        assertEquals("1", info(byWechat).getString("process_status"));
        assertEquals("1", info(byAlipay).getString("process_status"));

        // The left button of an unpaid row cancels it; the server sets is_cancel and the row shows
        // the label that status 16 has in the state table.
        row(rv, byWechat).findViewById(R.id.tv_cancel_order).performClick();
        waitForState(rv, byWechat, "订单已过期");
        assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", info(byWechat).getString("is_cancel"));

        // On a shipped row the right button confirms receipt, which moves it to the state of
        // status 7.
        row(rv, shipped).findViewById(R.id.tv_go_pay).performClick();
        waitForState(rv, shipped, "已确认收货");
        assertEquals("确认成功", ShadowToast.getTextOfLatestToast());
    }

    // the other buttons of a row

    @Test
    public void otherButtonsOpenTheirScreensWithTheOrder() throws Exception {
        String paid = paidOrder();
        String shipped = shippedOrder();
        String received = shippedOrder();
        // isGet confirms receipt on the server, so this order shows the status 7 buttons: return
        // on the left, review on the right.
        data(api.isGet(user.uid, user.token, received));
        MainActivity activity = tab(3);
        RecyclerView rv = list(fragment(activity, OrderFragment.class));
        waitForState(rv, paid, "已支付");

        // A paid row's left button opens the refund request for that order.
        row(rv, paid).findViewById(R.id.tv_cancel_order).performClick();
        assertEquals("申请退款|订单号：" + paid,
                plainScreen(shadowOf(activity).getNextStartedActivity(), ApplyRefundActivity.class));

        assertEquals("物流信息", text(row(rv, shipped), R.id.tv_cancel_order));
        row(rv, shipped).findViewById(R.id.tv_cancel_order).performClick();
        assertEquals("物流信息|订单号：" + shipped,
                plainScreen(shadowOf(activity).getNextStartedActivity(), ExpressActivity.class));

        assertEquals("撰写评论", text(row(rv, received), R.id.tv_go_pay));
        row(rv, received).findViewById(R.id.tv_go_pay).performClick();
        Intent review = shadowOf(activity).getNextStartedActivity();
        // The review screen gets the whole row model as a serializable extra, not just its id.
        assertEquals(received, ((OrderItemModel) review.getSerializableExtra(CommentMainActivity.ORDER_ITEM_MODEL)).id);
        assertEquals("评价|订单号：" + received + "\n红富士苹果 x1", plainScreen(review, CommentMainActivity.class));

        // The same received row's left button opens the return request.
        assertEquals("申请退货", text(row(rv, received), R.id.tv_cancel_order));
        row(rv, received).findViewById(R.id.tv_cancel_order).performClick();
        assertEquals("申请退货|订单号：" + received,
                plainScreen(shadowOf(activity).getNextStartedActivity(), ApplyReGoodsActivity.class));
    }

    // state table

    @Test
    public void eachProcessStatusShowsItsStateAndButtons() throws Exception {
        // process_status, price (fen), is_evaluate -> state, left button, right button (null: not shown)
        String[][] table = {
                {"1", "100", "0", "未支付", "取消订单", "立即支付"},
                {"2", "100", "0", "已支付", "申请退款", null},
                {"2", "0", "0", "已支付", null, null},
                {"3", "100", "0", "配送中", "物流信息", "确认收货"},
                {"4", "100", "0", "已申请退款", null, null},
                {"5", "100", "0", "已完成退款", null, null},
                {"6", "100", "0", "已驳回退款", "申请退款", null},
                {"7", "100", "0", "已确认收货", "申请退货", "撰写评论"},
                {"7", "100", "1", "已确认收货", "申请退货", null},
                {"8", "100", "0", "已申请退货", null, null},
                {"9", "100", "0", "已同意退货", "填写退货单", null},
                {"10", "100", "0", "用户已提交物流信息", null, null},
                {"11", "100", "0", "退货已驳回", "申请退货", "撰写评论"},
                {"12", "100", "0", "退货办理中", null, null},
                {"13", "100", "0", "已完成退货", null, null},
                {"15", "100", "0", "订单未创建", null, null},
                {"16", "100", "0", "订单已过期", null, null},
        };
        // The adapter is driven without any list or server, so each row's look depends only on the
        // model it is bound to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrderListAdapter adapter = new OrderListAdapter(activity, activity);
        List<OrderItemModel> items = new ArrayList<>();
        for (String[] r : table) {
            // Each id is 90 followed by the status, so the status 9 row has id 909, used at the
            // end of this test.
            items.add(new OrderItemModel(new JSONObject("{\"id\":\"90" + r[0] + "\",\"price\":\"" + r[1]
                    + "\",\"coupon_price\":\"0\",\"total_price\":\"" + r[1] + "\",\"deliver_price\":\"0\",\"pay_type\":\"1\","
                    + "\"process_status\":\"" + r[0] + "\",\"is_evaluate\":\"" + r[2] + "\",\"goods\":[{\"good_id\":\"101\","
                    + "\"count\":\"1\",\"info\":{\"name\":\"红富士苹果\",\"img_list\":\"" + StandInServer.IMAGE_URL + "\"}}]}")));
        }
        adapter.setDataList(items);
        // one recycled holder bound with every row in turn
        SuperViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        for (int i = 0; i < table.length; i++) {
            adapter.onBindViewHolder(holder, i);
            // Both buttons sit in one container; when it is hidden, the expected texts for both
            // are null.
            View buttons = (View) holder.itemView.findViewById(R.id.tv_cancel_order).getParent();
            String state = text(holder.itemView, R.id.tv_order_state);
            assertEquals(table[i][3], state);
            boolean shown = buttons.getVisibility() == View.VISIBLE;
            // The status is the assertion message, so a failure names the row of the table that
            // broke.
            assertEquals(table[i][0], table[i][4], shown ? text(holder.itemView, R.id.tv_cancel_order) : null);
            assertEquals(table[i][0], table[i][5], shown ? text(holder.itemView, R.id.tv_go_pay) : null);
        }

        // Index 10 is the status 9 row; its left button opens the return form with order 909.
        adapter.onBindViewHolder(holder, 10);
        holder.itemView.findViewById(R.id.tv_cancel_order).performClick();
        assertEquals("填写退货单|订单号：909",
                plainScreen(shadowOf(activity).getNextStartedActivity(), PassedRefundActivity.class));
    }

    // order detail and loading the list

    @Test
    public void detailFromARowShowsTheOrderSwitchesPayMethodAndOpensGoodsAndLogistics() throws Exception {
        // Two of good 101 with the first coupon, a remark and pay method 1, created without
        // paying.
        String id = data(api.prepareOrder("android", user.token, user.uid, "101", "2"));
        String couponId = new org.json.JSONArray(data(api.getCouponList(user.token, user.uid)))
                .getJSONObject(0).getString("id");
        data(api.setCoupon(user.token, user.uid, id, couponId));
        data(api.updateRemark(user.token, user.uid, id, "多放冰"));
        data(api.updatePayMethod(user.token, user.uid, id, "1"));
        data(api.createOrder(user.token, user.uid, id));
        String shipped = shippedOrder();
        MainActivity activity = tab(3);
        RecyclerView rv = list(fragment(activity, OrderFragment.class));
        waitForState(rv, id, "未支付");

        // Tapping the row body, rather than a button, opens the order detail.
        row(rv, id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), intent.getComponent().getClassName());
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        Shop.waitFor(() -> "未支付".equals(header(detail, R.id.tv_state)));
        Shop.settle();
        assertTrue(header(detail, R.id.tv_time).matches("下单时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("张三  13800000000", header(detail, R.id.tv_name));
        assertEquals("浙江省杭州市西湖区", header(detail, R.id.tv_address));
        // An unpaid order has no logistics link in its header.
        assertNull(header(detail, R.id.tv_express_info));
        // The footer is found as the parent of the pay method row, which holds the price summary.
        View foot = (View) detail.findViewById(R.id.rl_zhifutype).getParent();
        assertEquals("微信", text(foot, R.id.tv_zhifubao));
        assertEquals("¥ 79.80", text(foot, R.id.tv_price));
        assertEquals("¥ 8.00", text(foot, R.id.tv_yunfei));
        assertEquals("优惠¥ 10.00", text(foot, R.id.tv_coupon));
        assertEquals("多放冰", text(foot, R.id.tv_remark));
        // 79.80 goods plus 8.00 delivery minus the 10.00 coupon gives 77.80.
        assertEquals("77.80元", text(foot, R.id.tv_real_price));

        RecyclerView goods = (RecyclerView) detail.findViewById(R.id.lRecyclerView);
        // Position 0 is the header, so the first goods line is at position 1.
        View line = goods.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("红富士苹果", text(line, R.id.tv_name));
        assertEquals("规格:5斤装", text(line, R.id.tv_attrs));
        assertEquals("¥39.90", text(line, R.id.tv_price));
        assertEquals("x2", text(line, R.id.tv_count));
        line.performClick();
        Intent product = shadowOf(detail).getNextStartedActivity();
        assertEquals(NormalGoodsDetailActivity.class.getName(), product.getComponent().getClassName());
        // The product screen gets the good id as its goods extra.
        assertEquals("101", product.getStringExtra("goods"));

        detail.findViewById(R.id.rl_zhifutype).performClick();
        Shop.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog payTypes = ShadowDialog.getLatestDialog();
        assertEquals("余额支付", text(payTypes.getWindow().getDecorView(), R.id.tv_balance_tip));
        // Choosing the balance row closes the dialog, relabels the footer and changes the order's
        // pay type on the server to 3.
        payTypes.findViewById(R.id.ll_yue_pay).performClick();
        Shop.waitFor(() -> "余额".equals(((TextView) detail.findViewById(R.id.tv_zhifubao)).getText().toString()));
        assertFalse(payTypes.isShowing());
        assertEquals("3", info(id).getString("pay_type"));

        // The shipped order's detail is opened directly with the id extra, the key the detail
        // screen reads.
        Intent shippedIntent = new Intent(activity, OrderDetailActivity.class).putExtra("id", shipped);
        final OrderDetailActivity shippedDetail = Robolectric.buildActivity(OrderDetailActivity.class, shippedIntent).setup().get();
        Shop.waitFor(() -> "配送中".equals(header(shippedDetail, R.id.tv_state)));
        assertEquals("查看物流", header(shippedDetail, R.id.tv_express_info));
        shippedDetail.findViewById(R.id.tv_express_info).performClick();
        assertEquals("物流信息|订单号：" + shipped,
                plainScreen(shadowOf(shippedDetail).getNextStartedActivity(), ExpressActivity.class));
    }

    @Test
    public void updateEventBeforeTheListIsShownLeavesTheLoadToTheList() throws Exception {
        String unpaid = order("101", "1", "1");
        ActivityController<OrderListActivity> screen = Robolectric.buildActivity(OrderListActivity.class,
                new Intent().putExtra("type", "0")).create();
        EventBus.getDefault().post(new UpdateOrderListEvent());
        screen.start().resume().visible();
        RecyclerView rv = list(screen.get().getSupportFragmentManager().findFragmentById(R.id.fl_content));
        // The list still loads its orders once it is started and shown.
        waitForState(rv, unpaid, "未支付");
    }

    @Test
    public void failedLoadMoreSaysSoAndTheNextScrollLoadsThatPage() throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < StandInServer.ORDER_PAGE_SIZE + 2; i++) {
            ids.add(0, order("202", "1", "1"));
        }
        final RecyclerView rv = list(fragment(tab(3), OrderFragment.class));
        Shop.waitFor(() -> rows(rv).size() == StandInServer.ORDER_PAGE_SIZE);
        // apiService is a static field, so set(null, ...) replaces the service that every later
        // app request uses.
        Field service = HttpRequest.class.getDeclaredField("apiService");
        service.setAccessible(true);
        // nothing listens on port 9, so the page fails as when the server cannot be reached
        service.set(null, new Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(ApiService.class));
        try {
            scrollToEnd(rv);
            waitForToast("网络不给力，请稍后再试");
        } finally {
            // The service captured in setUp is put back even if the wait fails, so later tests
            // reach the server again.
            service.set(null, api);
        }
        // After the failure the next scroll asks for the same second page again, and the full list
        // then matches.
        scrollToEnd(rv);
        Shop.waitFor(() -> rows(rv).size() == ids.size());
        assertEquals(ids, rows(rv));
    }

    // recycled rows and failed answers

    @Test
    public void aRowOfAnUnlistedStatusShowsNoButtonsAndAFailedConfirmSaysSo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrderListAdapter adapter = new OrderListAdapter(activity, activity);
        List<OrderItemModel> items = new ArrayList<>();
        // Status 3 gives a row whose right button confirms receipt; status 14 has no entry in the
        // state table.
        for (String status : new String[]{"3", "14"}) {
            items.add(new OrderItemModel(new JSONObject("{\"id\":\"90" + status + "\",\"price\":\"100\",\"coupon_price\":\"0\","
                    + "\"total_price\":\"100\",\"deliver_price\":\"0\",\"process_status\":\"" + status + "\",\"goods\":[]}")));
        }
        adapter.setDataList(items);
        SuperViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);

        // the server answers the receipt with an HTTP error
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            // Status 500 with length -1 sends no body, so the confirm call fails as an HTTP error
            // rather than a lost connection.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        ReflectionHelpers.setStaticField(HttpRequest.class, "apiService", new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + failing.getAddress().getPort() + "/")
                .callbackExecutor(r -> new Handler(Looper.getMainLooper()).post(r)).build().create(ApiService.class));
        try {
            holder.itemView.findViewById(R.id.tv_go_pay).performClick();
            waitForToast("操作失败");
        } finally {
            // The static service is set to null, not to the saved one, before the server stops.
            ReflectionHelpers.setStaticField(HttpRequest.class, "apiService", null);
            failing.stop(0);
        }

        adapter.onBindViewHolder(holder, 1);
        // An unlisted status leaves the state visible but empty, so text() gives an empty string
        // rather than null, and the buttons container is hidden.
        assertEquals("", text(holder.itemView, R.id.tv_order_state));
        assertEquals(View.GONE, ((View) holder.itemView.findViewById(R.id.tv_cancel_order).getParent()).getVisibility());
    }

    @Test
    public void anOrderWithoutCouponOrMoneyFieldsStillParses() throws Exception {
        // A null coupon_price, no deliver_price and a coupon object must still parse.
        JSONObject order = new JSONObject("{\"id\":\"9\",\"process_status\":\"1\",\"price\":\"4790\",\"coupon_price\":null,"
                + "\"goods\":[{\"id\":\"1\",\"count\":\"1\"}],\"coupon\":{\"type\":\"1\"}}");
        assertEquals("0.00", new OrderDetailModel(order).coupon_price);
        assertEquals("0.00", new OrderItemModel(order).coupon_price);
        OrderModel confirm = new OrderModel(order);
        // The price 4790 in fen becomes 47.90, and the missing or null money fields read as 0.00.
        assertEquals("47.90", confirm.price);
        assertEquals("0.00", confirm.deliver_price);
    }
}
