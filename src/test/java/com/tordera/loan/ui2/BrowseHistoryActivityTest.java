/*
 * Opens four product detail screens from the home tab, repeating one product, then checks the
 * browse history screen reached from the fourth tab. The list starts with a header row counting
 * the distinct products. It then names them newest first, with a repeat moved to the front rather
 * than listed twice. Its row after the products finishes the screen with a result. Handed back to
 * the main screen, that result switches it to the second tab.
 */
package com.tordera.loan.ui2;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseHistoryActivityTest extends AppTestCase {

    @Test
    public void listsTheProductsOpenedNewestFirstAndItsMoreRowReturnsToTheLoanList() {
        MainActivity main = signIn(newPhone());
        // 闪电贷 is opened twice, so three records remain: 闪电贷, 金橙分期 and 及时雨.
        for (String name : new String[]{"闪电贷", "及时雨", "金橙分期", "闪电贷"}) {
            open(main, name);
        }
        openTab(main, 3).findViewById(R.id.rl_record).performClick();
        // Peeked before follow so the same intent can be used to hand the result back.
        Intent started = shadowOf(main).peekNextStartedActivity();
        BrowseHistoryActivity history = follow(main, BrowseHistoryActivity.class);
        settle(100);

        ListView list = history.findViewById(R.id.listView);
        assertEquals("最近3条浏览记录", ((TextView) list.getChildAt(0).findViewById(R.id.tv_record)).getText().toString());
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        assertEquals("[闪电贷, 金橙分期, 及时雨]", names.toString());

        // Position 4 is the row after the header and the three products.
        list.performItemClick(list.getChildAt(4), 4, 0);
        assertTrue(history.isFinishing());
        // Hands the history's result code and intent to the main screen as the answer to its start
        // intent.
        shadowOf(main).receiveResult(started, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        settle(100);
        assertFalse(tab(main, 1).isHidden());
        assertTrue(tab(main, 3).isHidden());
    }

    private void open(MainActivity main, String name) {
        // Switches to the second menu and back to the first, so the home tab is shown before its
        // rows are read.
        main.findViewById(R.id.ll_menu2).performClick();
        main.findViewById(R.id.ll_menu1).performClick();
        settle(100);
        ViewGroup rows = tab(main, 0).getView().findViewById(R.id.ll_home_list);
        waitUntil("the product rows", () -> rows.getChildCount() > 0);
        // Every row with that name is tapped, since the loop does not stop at the first.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        follow(main, ProductDetailActivity.class);
    }
}
