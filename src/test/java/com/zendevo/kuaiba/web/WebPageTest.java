package com.zendevo.kuaiba.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.qiyukf.unicorn.api.ServiceStandInActivity;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.Shop;
import com.zendevo.kuaiba.acitity.CategoryProductActvity;
import com.zendevo.kuaiba.acitity.ChongzhiActivity;
import com.zendevo.kuaiba.acitity.CollectActivity;
import com.zendevo.kuaiba.acitity.DiscountActivity;
import com.zendevo.kuaiba.acitity.GroupBuyDetailActivity;
import com.zendevo.kuaiba.acitity.LoginRegisterActivity;
import com.zendevo.kuaiba.acitity.LogisticsInfoActivity;
import com.zendevo.kuaiba.acitity.MainActivity;
import com.zendevo.kuaiba.acitity.MyAddressActivity;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.acitity.SearchProductActivity;
import com.zendevo.kuaiba.acitity.WebViewActivity;
import com.zendevo.kuaiba.fragment.CategorizeFragment;
import com.zendevo.kuaiba.fragment.MeFragment;
import com.zendevo.kuaiba.fragment.OrderFragment;
import com.zendevo.kuaiba.fragment.ShopCarFragment;
import com.zendevo.kuaiba.fragment.TableScreenFragment;
import com.zendevo.kuaiba.fragment.WebPageFragment;
import com.zendevo.kuaiba.model.WebviewDelegate;
import com.zendevo.kuaiba.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;
import zendevo.xiaotan.com.netlib.HttpRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web page (home tab and WebViewActivity): a page's link is handed to the WebViewClient as the
 * WebView would, and the page's answer is the last "javascript:" url the fragment loads.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Home page served over HTTP on the loopback; tests compare it with the WebView's first loaded
     * url and with the url extra of opened web screens.
     */
    private static final String PAGE = "http://127.0.0.1:18080/h5/index";

    @Before
    public void setUp() {
        Shop.fresh();
    }

    private static WebView webView(Activity activity) {
        // The helpers assume MainActivity's home tab and WebViewActivity both keep their page in a
        // view with id wv_page.
        return (WebView) activity.findViewById(R.id.wv_page);
    }

    /** The page loads url: returns whether the WebView leaves it to the app. */
    private static boolean load(Activity activity, String url) {
        WebView wv = webView(activity);
        // Calls the client the app installed on the WebView, as the WebView itself would for a
        // navigation; true means the app took the url over and the page does not navigate.
        boolean handled = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
        // Drains the main looper so work the app posts for the link, such as starting activities
        // or loading a javascript: answer, has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static String answer(Activity activity) {
        // The shadow records loadUrl calls, so the last one is the page's latest answer; before
        // any answer it is the page's own url.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static Intent opens(Activity activity, String url, Class<?> screen) {
        load(activity, url);
        // getNextStartedActivity consumes the oldest recorded start, so each call checks one start
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The url is the assertion message, so a failing link names itself.
        assertEquals(url, screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Fragment shownTab(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // TableScreenFragment is skipped so it is never taken for the tab on show; the first
            // other visible fragment wins, and null comes back when none is visible.
            if (fragment.isVisible() && !(fragment instanceof TableScreenFragment)) {
                return fragment;
            }
        }
        return null;
    }

    private static ActivityController<WebViewActivity> page() {
        // WebViewActivity reads its page from the url and title extras; setup() takes it through
        // create, start and resume so the page has been loaded before the test acts.
        Intent intent = new Intent().putExtra("url", PAGE).putExtra("title", "页面");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static String unpaidOrder(UserInfo user, String goodId) throws Exception {
        // Prepares a one-item order of goodId and reads the new order id from the reply's data
        // field.
        String body = HttpRequest.getRetrofit().prepareOrder("android", user.token, user.uid, goodId, "1").execute().body().string();
        String orderId = new JSONObject(body).getString("data");
        // Creating the order turns the pre-order into an unpaid order, which the pay calls need;
        // its reply is ignored.
        HttpRequest.getRetrofit().createOrder(user.token, user.uid, orderId).execute();
        return orderId;
    }

    @Test
    public void linksOfTheHomePageOpenTabsAndScreens() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Each tab link is paired by index with the fragment class expected on show after it.
        String[] tabs = {"kb://category", "kb://cart", "kb://order", "kb://mine", "kb://index"};
        Class[] pages = {CategorizeFragment.class, ShopCarFragment.class, OrderFragment.class, MeFragment.class, WebPageFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // A tab link starts MainActivity again; the started intent is fed back through
            // newIntent as the system would deliver it to the running activity.
            controller.newIntent(opens(home, tabs[i], MainActivity.class));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[i], pages[i], shownTab(home).getClass());
        }

        // Logged out: the screens that need a user ask for the login first.
        assertEquals(1, opens(home, "kb://recharge", LoginRegisterActivity.class).getIntExtra("login_tag", 0));
        // login_tag picks the side LoginRegisterActivity opens: recharge expects 1, while coupon,
        // address and collect expect 0; with 0 as the default a missing extra also passes for
        // these three.
        for (String url : new String[]{"kb://coupon", "kb://localaddress", "kb://localcollect"}) {
            assertEquals(0, opens(home, url, LoginRegisterActivity.class).getIntExtra("login_tag", 0));
        }
        assertEquals(1, opens(home, "kb://register", LoginRegisterActivity.class).getIntExtra("login_tag", -1));
        assertEquals(0, opens(home, "kb://login", LoginRegisterActivity.class).getIntExtra("login_tag", -1));
        assertEquals(0, opens(home, "kb://login/1", LoginRegisterActivity.class).getIntExtra("login_tag", -1));
        assertEquals(1, opens(home, "kb://login/2", LoginRegisterActivity.class).getIntExtra("login_tag", -1));

        // From here on a user is logged in, so the same links open their screens instead of the
        // login.
        UserInfo user = Shop.login("13800000001");
        opens(home, "kb://recharge", ChongzhiActivity.class);
        opens(home, "kb://coupon", DiscountActivity.class);
        opens(home, "kb://localaddress", MyAddressActivity.class);
        opens(home, "kb://localcollect", CollectActivity.class);
        // Register and login while logged in go back to MainActivity with the me tab selected.
        assertTrue(opens(home, "kb://register", MainActivity.class).getBooleanExtra("selectTabMe", false));
        assertTrue(opens(home, "kb://login", MainActivity.class).getBooleanExtra("selectTabMe", false));
        opens(home, "kb://search", SearchProductActivity.class);
        opens(home, "kb://localservice", ServiceStandInActivity.class);
        // Opening customer service has set Unicorn's static user info to the logged in uid; the
        // field is read by reflection.
        assertEquals(user.uid, ((YSFUserInfo) ReflectionHelpers.getStaticField(Unicorn.class, "userInfo")).userId);
        assertEquals("关于我们", opens(home, "kb://localaboutus", WebViewActivity.class).getStringExtra("title"));

        assertEquals("11", opens(home, "kb://category/x/11", CategoryProductActvity.class).getSerializableExtra("category"));
        assertEquals("12", opens(home, "kb://good_list/x/12", CategoryProductActvity.class).getSerializableExtra("category"));
        assertEquals("苹果", opens(home, "kb://search/x/%E8%8B%B9%E6%9E%9C", SearchProductActivity.class).getStringExtra("key_word"));
        assertEquals("101", opens(home, "kb://good/x/101", NormalGoodsDetailActivity.class).getStringExtra("goods"));
        assertEquals("102", opens(home, "kb://pintuan/x/102", GroupBuyDetailActivity.class).getStringExtra("goods"));

        // Other links stay in the page; handed to the router they open a web page.
        assertFalse(load(home, PAGE));
        // The router is called directly with the page url to check the screen and url extra that
        // such links end up in.
        WebviewDelegate.startWebViewActivty(home, PAGE, null);
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(PAGE, web.getStringExtra("url"));
    }

    @Test
    public void pageCallsAreAnswered() throws Exception {
        ActivityController<WebViewActivity> controller = page();
        WebViewActivity activity = controller.get();
        // Right after setup the last loaded url is the page itself, and the loading bar stays
        // visible until the page reports loadend.
        assertEquals(PAGE, answer(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_loading).getVisibility());
        load(activity, "kb://v1/call/loadend?callback=");
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());

        // Parameters are percent-encoded UTF-8; the title is decoded before it reaches the title
        // bar.
        load(activity, "kb://v1/change/title?title=%E6%B4%BB%E5%8A%A8");
        assertEquals("活动", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        // Storage calls answer through the callback named in the url with the value as a JSON
        // string: set echoes the data and get returns the stored value, while remove, clear and a
        // get of a missing key answer an empty string.
        load(activity, "kb://v1/set/storage?key=k&data=v1&callback=setCb");
        assertEquals("javascript:setCb(\"v1\")", answer(activity));
        load(activity, "kb://v1/get/storage?key=k&callback=getCb");
        assertEquals("javascript:getCb(\"v1\")", answer(activity));
        load(activity, "kb://v1/remove/storage?key=k&callback=removeCb");
        assertEquals("javascript:removeCb(\"\")", answer(activity));
        load(activity, "kb://v1/get/storage?key=k&callback=getCb");
        assertEquals("javascript:getCb(\"\")", answer(activity));
        // A value is stored again only so the clear below has something to remove.
        load(activity, "kb://v1/set/storage?key=k&data=v2&callback=setCb");
        load(activity, "kb://v1/clear/storage?callback=clearCb");
        assertEquals("javascript:clearCb(\"\")", answer(activity));
        load(activity, "kb://v1/get/storage?key=k&callback=getCb");
        assertEquals("javascript:getCb(\"\")", answer(activity));

        // Logged out the user is asked to log in and the page is answered when that returns.
        ShadowActivity shadow = shadowOf(activity);
        // Logged out, get/userinfo starts the login for a result instead of answering at once.
        load(activity, "kb://v1/get/userinfo?callback=userCb");
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(LoginRegisterActivity.class.getName(), login.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, so the code matches whether or not the request came
        // from a support fragment, which packs its own index into the upper bits.
        assertEquals(111, login.requestCode & 0xffff);
        UserInfo user = Shop.login("13800000001");
        // The user is logged in before the result returns, so the answer that follows carries
        // their details; 101 is the result code the test uses for a finished login.
        shadow.receiveResult(login.intent, 101, null);
        // The answer has the form javascript:userCb(<json>); the regex strips the wrapper so the
        // object can be parsed.
        JSONObject info = new JSONObject(answer(activity).replaceFirst("^javascript:userCb\\((.*)\\)$", "$1"));
        assertEquals(user.uid, info.getString("uid"));
        assertEquals(user.token, info.getString("token"));
        assertEquals("13800000001", info.getString("telphone"));
        // The exact net_state is not fixed here; the test only rules out "none".
        assertFalse(info.getString("net_state").equals("none"));
        // Now logged in, the next call is answered at once without a login screen.
        load(activity, "kb://v1/get/userinfo?callback=userCb2");
        assertTrue(answer(activity).startsWith("javascript:userCb2({"));

        String order = unpaidOrder(user, "102");
        // With pay_type 3 the order is expected to be settled: the page gets "0" and the server
        // reports process_status 2.
        load(activity, "kb://v1/call/pay?pay_type=3&order_id=" + order + "&type=1&callback=payCb");
        // The payment answer arrives later, so the test polls until an answer for this callback
        // has been loaded.
        Shop.waitFor(() -> answer(activity).startsWith("javascript:payCb"));
        assertEquals("javascript:payCb(\"0\")", answer(activity));
        String body = HttpRequest.getRetrofit().getOrderInfo(user.uid, user.token, order).execute().body().string();
        assertEquals("2", new JSONObject(body).getJSONObject("data").getString("process_status"));
        String other = unpaidOrder(user, "101");
        // pay_type 2 on a second unpaid order answers "1", not the "0" of a settled payment.
        load(activity, "kb://v1/call/pay?pay_type=2&order_id=" + other + "&type=1&callback=aliCb");
        Shop.waitFor(() -> answer(activity).startsWith("javascript:aliCb"));
        assertEquals("javascript:aliCb(\"1\")", answer(activity));

        // set/share makes the share button visible; call/share then shows the toast saying WeChat
        // is not installed.
        load(activity, "kb://v1/set/share?title=t&desc=d&img=http%3A%2F%2F127.0.0.1%3A18080%2Fimg%2Fp.png&link=l");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_share).getVisibility());
        load(activity, "kb://v1/call/share?title=t&desc=d&img=i&link=l");
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        // add/evaluation starts LogisticsInfoActivity with request code 112, and a RESULT_OK
        // return answers "-1" to the page.
        load(activity, "kb://v1/add/evaluation?object_id=101&order_id=" + order + "&callback=evalCb");
        ShadowActivity.IntentForResult evaluation = shadow.getNextStartedActivityForResult();
        assertEquals(LogisticsInfoActivity.class.getName(), evaluation.intent.getComponent().getClassName());
        assertEquals(112, evaluation.requestCode & 0xffff);
        shadow.receiveResult(evaluation.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:evalCb(\"-1\")", answer(activity));

        // goto/webview decodes its url parameter and opens a new WebViewActivity on it.
        Intent web = opens(activity, "kb://v1/goto/webview?url=http%3A%2F%2F127.0.0.1%3A18080%2Fh5%2Findex", WebViewActivity.class);
        assertEquals(PAGE, web.getStringExtra("url"));
        // open/cart goes back to MainActivity with the selectTabLive flag set.
        assertTrue(opens(activity, "kb://v1/open/cart?from=page", MainActivity.class).getBooleanExtra("selectTabLive", false));
        assertEquals("101", opens(activity, "kb://v1/good/detail?id=101", NormalGoodsDetailActivity.class).getStringExtra("goods"));
        assertEquals("102", opens(activity, "kb://v1/pintuan/detail?id=102", GroupBuyDetailActivity.class).getStringExtra("goods"));

        // close/webview finishes the page's activity.
        load(activity, "kb://v1/close/webview?callback=");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weChatPaymentFromAPageAnswersThePage() throws Exception {
        // The user and the unpaid order exist before the page opens, so the pay call needs no
        // login.
        UserInfo user = Shop.login("13800000001");
        String order = unpaidOrder(user, "102");
        ActivityController<WebViewActivity> controller = page();
        WebViewActivity activity = controller.get();
        ZendevoPreferences preferences = new ZendevoPreferences(AppDelegate.getAppContext());

        // pay_type 1 takes the WeChat route, in which the app keeps the order id in preferences;
        // the test waits for that before moving on.
        load(activity, "kb://v1/call/pay?pay_type=1&order_id=" + order + "&type=1&callback=payCb");
        Shop.waitFor(() -> order.equals(preferences.getWebOrder()));
        // Pausing plays the app going to the background for WeChat; the page only gets its answer
        // on resume.
        controller.pause();

        // WeChat hands its answer (here: cancelled) to the entry activity.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled response makes the entry activity store errno "1" and start nothing.
        entry.onResp(resp);
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertEquals("1", preferences.getWebPayErrno());

        // On resume the page reads the stored result, answers payCb("1") and clears the stored
        // order id.
        controller.resume();
        assertEquals("javascript:payCb(\"1\")", answer(activity));
        assertEquals("", preferences.getWebOrder());
    }

    @Test
    public void parametersOfLinksAndCalls() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The category id comes with or without its "id=" prefix.
        assertEquals("3", opens(home, "kb://category/3", MainActivity.class).getStringExtra("selectTabCategoryID"));
        // The id= prefix is stripped here too; delivering this intent must then bring the goods
        // pager to item 1.
        Intent category = opens(home, "kb://category/id=2", MainActivity.class);
        assertEquals("2", category.getStringExtra("selectTabCategoryID"));
        controller.newIntent(category);
        // The pager is only filled after its data arrives, so the check polls instead of asserting
        // once.
        Shop.waitFor(() -> {
            ViewPager pager = (ViewPager) home.findViewById(R.id.goods);
            return pager != null && pager.getAdapter() != null && pager.getCurrentItem() == 1;
        });

        // A missing id opens nothing (the splash has asked for its permissions meanwhile).
        shadowOf(home).clearNextStartedActivities();
        // An empty id and a missing id both start nothing.
        load(home, "kb://v1/good/detail?id=");
        load(home, "kb://v1/pintuan/detail?from=page");
        assertNull(shadowOf(home).getNextStartedActivity());

        // An empty callback: the value is kept, but nothing is answered.
        String loaded = answer(home);
        // An empty callback loads nothing, so the last url stays the same; the get below proves
        // the value was still stored.
        load(home, "kb://v1/set/storage?key=k&data=v&callback=");
        assertEquals(loaded, answer(home));
        load(home, "kb://v1/get/storage?key=k&callback=getCb");
        assertEquals("javascript:getCb(\"v\")", answer(home));
    }
}
