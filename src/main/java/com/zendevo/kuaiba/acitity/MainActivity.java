/*
 * Hosts a bottom bar of tab views and one fragment per tab in fl_main_content, with a splash
 * fragment laid over rl_main. initView builds the tab list and its views. initData adds or
 * recovers the splash, selects home and then applies the launch extras. selectTab creates pages
 * lazily under the tags "tab0" to "tab4" and finds them again by those tags after recreation.
 * EventBus events hide the splash and set the cart and me badges; the activity registers in
 * onCreate and unregisters in onDestroy.
 */
package com.zendevo.kuaiba.acitity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zendevo.xiaotan.com.data.utils.ToolUtils;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.fragment.CategorizeFragment;
import com.zendevo.kuaiba.fragment.MeFragment;
import com.zendevo.kuaiba.fragment.OrderFragment;
import com.zendevo.kuaiba.fragment.ShopCarFragment;
import com.zendevo.kuaiba.fragment.TableScreenFragment;
import com.zendevo.kuaiba.fragment.WebPageFragment;
import com.zendevo.kuaiba.model.CartCountEvent;
import com.zendevo.kuaiba.model.PermissionChangeEvent;
import com.zendevo.kuaiba.model.Tab;
import com.zendevo.kuaiba.model.UpdateMessageCount;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The start screen: five bottom tabs (home web page, categories, cart, orders, me) under the
 * splash, which stays until processPermission. The extras selectTabMain/Category/Live (the
 * cart)/Order/Me pick a tab, in onCreate or, when already running, in onNewIntent.
 */
public class MainActivity extends BaseActivity {
    /**
     * These indexes address tabs, tabViews and fragments alike, so they must follow the order of
     * tabs.add in initView.
     */
    private static final int TAB_MAIN = 0;
    private static final int TAB_CATEGORY = 1;
    private static final int TAB_CART = 2;
    private static final int TAB_ORDER = 3;
    private static final int TAB_ME = 4;
    /**
     * The storage permission request code of the splash.
     */
    public static final int REQUEST_STORAGE = 321;

    private LinearLayout ll_tabs;
    private List<Tab> tabs = new ArrayList<>();
    private View[] tabViews;
    /**
     * An entry stays null until its tab is first selected or the page is found again by its tag.
     */
    private Fragment[] fragments;
    /**
     * Kept so processPermission and onRequestPermissionsResult can reach the splash after it is
     * added or restored.
     */
    private TableScreenFragment tableScreenFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered for the whole life of the activity; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        initView();
        initData(savedInstanceState);
    }

    private void initView() {
        ll_tabs = (LinearLayout) findViewById(R.id.ll_tabs);
        tabs.add(new Tab(WebPageFragment.class, R.string.main_tab_home, R.drawable.main_tab_home));
        tabs.add(new Tab(CategorizeFragment.class, R.string.main_tab_category, R.drawable.main_tab_category));
        tabs.add(new Tab(ShopCarFragment.class, R.string.main_tab_cart, R.drawable.main_tab_cart));
        tabs.add(new Tab(OrderFragment.class, R.string.main_tab_order, R.drawable.main_tab_order));
        tabs.add(new Tab(MeFragment.class, R.string.main_tab_me, R.drawable.main_tab_me));
        tabViews = new View[tabs.size()];
        fragments = new Fragment[tabs.size()];
        for (int i = 0; i < tabs.size(); i++) {
            // attachToRoot is false so ll_tabs supplies the layout params while addView below does
            // the adding.
            View tabView = getLayoutInflater().inflate(R.layout.main_tab_item, ll_tabs, false);
            ((ImageView) tabView.findViewById(R.id.iv_tab_icon)).setImageResource(tabs.get(i).getIcon());
            ((TextView) tabView.findViewById(R.id.tv_tab_title)).setText(tabs.get(i).getTitle());
            // Each listener captures its own copy, so tapping the third view selects index 2.
            final int index = i;
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            ll_tabs.addView(tabView);
            tabViews[i] = tabView;
        }
    }

    private void initData(Bundle savedInstanceState) {
        // After recreation the FragmentManager has already restored the splash, so it is looked up
        // by tag instead of adding a second one.
        if (savedInstanceState == null) {
            // Added over the whole screen, so it covers the tabs; its view uses RelativeLayout
            // params.
            tableScreenFragment = new TableScreenFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.rl_main, tableScreenFragment, "splash").commit();
        } else {
            tableScreenFragment = (TableScreenFragment) getSupportFragmentManager().findFragmentByTag("splash");
        }
        // Home is selected first, and processExtraData may then switch away from it.
        selectTab(TAB_MAIN);
        processExtraData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest extras.
        setIntent(intent);
        processExtraData(intent);
    }

    private void processExtraData(Intent intent) {
        if (intent == null) {
            return;
        }
        // Only the first true flag in this order is honoured; with both selectTabMain and
        // selectTabMe, home wins.
        if (intent.getBooleanExtra("selectTabMain", false)) {
            selectTab(TAB_MAIN);
        } else if (intent.getBooleanExtra("selectTabCategory", false)) {
            selectTab(TAB_CATEGORY);
            String categoryId = intent.getStringExtra("selectTabCategoryID");
            if (!TextUtils.isEmpty(categoryId)) {
                // A new page reads the id when its view is created; a shown one reloads with it.
                CategorizeFragment categorizeFragment = (CategorizeFragment) fragments[TAB_CATEGORY];
                categorizeFragment.setCatogryId(categoryId);
                if (categorizeFragment.getView() != null) {
                    categorizeFragment.updateAll();
                }
            }
        } else if (intent.getBooleanExtra("selectTabLive", false)) {
            selectTab(TAB_CART);
        } else if (intent.getBooleanExtra("selectTabOrder", false)) {
            selectTab(TAB_ORDER);
        } else if (intent.getBooleanExtra("selectTabMe", false)) {
            selectTab(TAB_ME);
        }
    }

    /**
     * Shows the tab's page, creating it the first time, and hides the others.
     */
    private void selectTab(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Reuses pages restored under the "tab" tags instead of creating duplicates, and hides
        // every page except the chosen one.
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] == null) {
                fragments[i] = fragmentManager.findFragmentByTag("tab" + i);
            }
            if (fragments[i] != null && i != index) {
                transaction.hide(fragments[i]);
            }
        }
        if (fragments[index] == null) {
            // The page is built from its class name, and only home gets arguments.
            fragments[index] = Fragment.instantiate(this, tabs.get(index).getFragment().getName(), index == TAB_MAIN ? getHomeArguments() : null);
            // The tag "tab" + index is what the lookup above relies on to find the page again.
            transaction.add(R.id.fl_main_content, fragments[index], "tab" + index);
        } else {
            transaction.show(fragments[index]);
            // The cart does not reload on resume, so a login elsewhere shows only after this.
            if (index == TAB_CART && fragments[index].getView() != null) {
                ((ShopCarFragment) fragments[index]).updateData();
            }
        }
        // Allows a switch after the state is saved, such as from onNewIntent or an event; a switch
        // made then may be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        for (int i = 0; i < tabViews.length; i++) {
            // The chosen tab's icon is fully opaque and the others are dimmed to 0.35 alpha.
            tabViews[i].findViewById(R.id.iv_tab_icon).setAlpha(i == index ? 1f : 0.35f);
            ((TextView) tabViews[i].findViewById(R.id.tv_tab_title)).setTextColor(ContextCompat.getColor(this,
                    i == index ? R.color.main_color : R.color.text_gray));
        }
    }

    /**
     * The home page address is the manifest meta-data "home_url".
     */
    private Bundle getHomeArguments() {
        Bundle arguments = new Bundle();
        // Stored under WebPageFragment.URL, the key the home page reads.
        arguments.putString(WebPageFragment.URL, ToolUtils.getMetaData("home_url"));
        return arguments;
    }

    /**
     * Ends the splash. It is hidden, not removed, so it can still check the storage permission
     * when the answer comes later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processPermission(PermissionChangeEvent event) {
        // Only the first event hides the splash; later ones find it already hidden and do nothing.
        if (tableScreenFragment != null && !tableScreenFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().hide(tableScreenFragment).commitAllowingStateLoss();
        }
    }

    /**
     * The splash asks for storage through this activity, so the answer arrives here and is handed
     * to the splash's check under its request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passed on only while the splash is still attached to this activity.
        if (requestCode == REQUEST_STORAGE && tableScreenFragment != null && tableScreenFragment.isAdded()) {
            tableScreenFragment.onActivityResult(requestCode, requestCode, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCartCount(CartCountEvent event) {
        setBadge(TAB_CART, event.count);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateMessageCount(UpdateMessageCount event) {
        setBadge(TAB_ME, event.count);
    }

    private void setBadge(int index, int count) {
        TextView tv_tab_badge = (TextView) tabViews[index].findViewById(R.id.tv_tab_badge);
        // A count of 0 or less hides the badge; 7 shows "7" and 150 shows "99+".
        if (count > 0) {
            tv_tab_badge.setVisibility(View.VISIBLE);
            tv_tab_badge.setText(count > 99 ? "99+" : "" + count);
        } else {
            tv_tab_badge.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching a destroyed activity and letting the bus keep
        // it in memory.
        EventBus.getDefault().unregister(this);
    }
}
