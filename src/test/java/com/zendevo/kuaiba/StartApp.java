/*
 * Launches MainActivity under Robolectric and prints the screen. It resets the server, prints the
 * splash's visible text, moves the looper past the splash, then clicks each tab in turn. After
 * each click it lets the server's answers arrive with Shop.settle and prints what the content
 * frame shows. print walks the view tree depth first, printing a web view as its URL and a
 * non-empty text view as its text.
 */
package com.zendevo.kuaiba;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zendevo.kuaiba.acitity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app, not a test: the stand-in server, then MainActivity under Robolectric, and prints
 * the visible texts of each tab. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Shop.fresh();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== splash ==");
        print(activity.getWindow().getDecorView());
        // 2600 ms of looper time, as in MainActivityTest, takes the app past the splash before the
        // tabs are clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ll_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            Shop.settle();
            System.out.println("== tab " + ((TextView) tabs.getChildAt(i).findViewById(R.id.tv_tab_title)).getText() + " ==");
            print(activity.findViewById(R.id.fl_main_content));
        }
    }

    private static void print(View view) {
        // Skips hidden subtrees, so only what would be on screen is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("[web page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
