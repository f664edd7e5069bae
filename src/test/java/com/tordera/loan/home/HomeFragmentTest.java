/*
 * Drives the home tab of a signed-in MainActivity. It waits for the recommendation and product
 * rows, the new-product count and the stored coop_wx preference, then checks the banners, ticker,
 * entries, rows and stored contact details, swaps the recommendations, and follows a product row
 * and a top entry into their screens. The second test keeps the signed-out home fragment across
 * sign-in and checks that it is detached with neither animation runnable still posted. The home
 * field holds the tab's root view for the row and names helpers, so the first test sets it before
 * calling them.
 */
package com.tordera.loan.home;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.ui2.ProductDetailActivity;
import com.tordera.loan.ui2.ProductListActivity;
import com.tordera.loan.widget.BannerView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeFragmentTest extends AppTestCase {

    private View home;

    @Test
    public void showsTheServersHomeAndOpensItsProductsAndLists() {
        MainActivity main = signIn(newPhone());
        home = tab(main, 0).getView();
        // All four conditions must hold together, including coop_wx being non-empty, so the checks
        // below never read a list, count or preference that has not been filled yet.
        waitUntil("the home data", () -> names(R.id.ll_recommend).size() == 4 && names(R.id.ll_home_list).size() == 6
                && text(home, R.id.tv_new_num).length() > 0 && !PrefsUtil.getPref(main, "coop_wx").isEmpty());

        ViewPager banners = (ViewPager) ((BannerView) home.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(3, banners.getAdapter().getCount());
        TextView ticker = (TextView) ((TextSwitcher) home.findViewById(R.id.tv_broadcast)).getCurrentView();
        // The ticker must show a masked number (1, two digits, four asterisks, four digits), then
        // 在, a non-space place, 成功下款, a number and 元. The first argument prints the actual text
        // when the match fails.
        assertTrue(ticker.getText().toString(), ticker.getText().toString().matches("1\\d\\d\\*{4}\\d{4}在\\S+成功下款\\d+元"));
        assertEquals(Arrays.asList("新口子", "极速贷", "信用查询", "大额专区"), names(R.id.ll_top_enter));
        assertEquals(Arrays.asList("闪电贷", "及时雨", "金橙分期", "快易借", "安心花", "大额宝"), names(R.id.ll_home_list));
        View firstRow = row(R.id.ll_home_list, 0);
        assertEquals("500-3000", text(firstRow, R.id.tv_money));
        assertEquals("10分钟放款", text(firstRow, R.id.tv_time));
        assertEquals("2个新口子即将上线", text(home, R.id.tv_new_num));
        assertEquals("bd@example.com", PrefsUtil.getPref(main, "coop_mail"));
        assertEquals("loan_stub_bd", PrefsUtil.getPref(main, "coop_wx"));

        // The current names are kept so that the wait below ends only when tv_change has produced
        // a different set; disjoint then requires that none of the old four remain.
        List<String> shown = names(R.id.ll_recommend);
        home.findViewById(R.id.tv_change).performClick();
        waitUntil("other recommendations", () -> !names(R.id.ll_recommend).equals(shown));
        assertEquals(4, names(R.id.ll_recommend).size());
        assertTrue(Collections.disjoint(shown, names(R.id.ll_recommend)));

        // firstRow was read before the swap; it is the first product row, and its detail URL must
        // end in /web/loan/detail/1.
        firstRow.performClick();
        assertTrue(follow(main, ProductDetailActivity.class).getIntent().getStringExtra("url").endsWith("/web/loan/detail/1"));

        // The test switches to the second menu and back before tapping the top entry, so the entry
        // is used on a home tab that has been left and shown again; each settle lets a switch
        // finish.
        main.findViewById(R.id.ll_menu2).performClick();
        settle(100);
        main.findViewById(R.id.ll_menu1).performClick();
        settle(100);
        row(R.id.ll_top_enter, 0).performClick();
        Intent list = follow(main, ProductListActivity.class).getIntent();
        assertEquals("新口子", list.getStringExtra("title"));
        List<String> ids = new ArrayList<>();
        // The list extra carries the parcelled products for the first entry, whose ids must be 1
        // to 4 in this order.
        for (Object product : list.getParcelableArrayListExtra("list")) {
            ids.add(((LoanProduct) product).getProductId());
        }
        assertEquals(Arrays.asList("1", "2", "3", "4"), ids);
    }

    @Test
    public void theHomeTabThatSignInReplacesStopsItsAnimations() {
        MainActivity main = openLoginPanel();
        // Captured while signed out, so the fragment that sign-in replaces can still be checked
        // afterwards.
        HomeFragment signedOut = (HomeFragment) tab(main, 0);
        signIn(main, newPhone());

        assertFalse(signedOut.isAdded());
        // Both handlers are read by reflection, so these strings must match the private field
        // names in HomeFragment.
        Handler arrows = ReflectionHelpers.getField(signedOut, "handler");
        Handler countdown = ReflectionHelpers.getField(signedOut, "countdownHandler");
        // Either handler still holding its runnable would leave a detached fragment posting
        // animation work.
        assertFalse(arrows.hasCallbacks(signedOut.arrowRunnable) || countdown.hasCallbacks(signedOut.countdownRunnable));
    }

    /**
     * Returns the child at index inside the container with the given id under home; getChildAt
     * gives null when index is out of range.
     */
    private View row(int parent, int index) {
        return ((ViewGroup) home.findViewById(parent)).getChildAt(index);
    }

    /**
     * Collects each row's tv_name text in child order; an empty container gives an empty list, and
     * a row without tv_name throws.
     */
    private List<String> names(int parent) {
        List<String> names = new ArrayList<>();
        ViewGroup rows = home.findViewById(parent);
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(text(rows.getChildAt(i), R.id.tv_name));
        }
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
