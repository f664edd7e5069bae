/*
 * Checks that product list screens open from three places: a home category, the four entries of
 * the fourth tab, and a message on the messages screen. Each case compares the shown row names
 * with fixed lists. It also reads the first drainageCutList call logged after a call-count mark to
 * see which type was sent. The category path is expected to send no such call at all.
 */
package com.tordera.loan.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.ui.MyMsgActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProductListActivityTest extends AppTestCase {

    @Test
    public void showsTheListOfAMultiProductCategoryAndOpensItsProducts() {
        MainActivity main = signIn(newPhone());
        ViewGroup categories = tab(main, 0).getView().findViewById(R.id.ll_top_enter);
        waitUntil("the categories", () -> categories.getChildCount() > 0);
        int since = callCount();
        View category = categories.getChildAt(0);
        // The first category must be 新口子, since the names asserted below belong to that category's
        // list.
        assertEquals("新口子", ((TextView) category.findViewById(R.id.tv_name)).getText().toString());
        category.findViewById(R.id.ll_item).performClick();
        ProductListActivity list = follow(main, ProductListActivity.class);
        settle(100);

        assertEquals("新口子", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("[闪电贷, 及时雨, 金橙分期, 快易借]", names(list));
        // Opening the category sends no drainageCutList request, so its rows come without that
        // call.
        assertTrue(callsOf("User/drainageCutList", since).isEmpty());
        ListView rows = list.findViewById(R.id.listView);
        // Position 2 is the third row, 金橙分期, and the detail URL it leads to ends in id 3.
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        ProductDetailActivity detail = follow(list, ProductDetailActivity.class);
        assertEquals("http://127.0.0.1:" + backend.port() + "/web/loan/detail/3", detail.getIntent().getStringExtra("url"));
    }

    @Test
    public void loadsTheListsOfTheUserTabEntriesAndTheMessagesEntranceByType() {
        MainActivity main = signIn(newPhone());
        int[] entries = {R.id.rl_new, R.id.rl_way, R.id.rl_package, R.id.rl_flash};
        String[] expected = {"[闪电贷, 金橙分期, 安心花, 好借钱]", "[及时雨, 秒到账, 速借宝]", "[快易借, 小鹿贷, 云朵借]", "[大额宝, 信用钱包, 星辰分期, 鑫易贷]"};
        // type runs from 1 to 4 and indexes both arrays with type - 1, so the order of the entries
        // must match the order of the types sent.
        for (int type = 1; type <= 4; type++) {
            // Each round selects the first tab and then the fourth, so tab 3's view is shown again
            // before its entry is tapped.
            main.findViewById(R.id.ll_menu1).performClick();
            main.findViewById(R.id.ll_menu4).performClick();
            settle(100);
            int since = callCount();
            tab(main, 3).getView().findViewById(entries[type - 1]).performClick();
            ProductListActivity list = follow(main, ProductListActivity.class);
            // The wait needs both the request and loading_web hidden, and the settle after it lets
            // the rows lay out before their names are read.
            waitUntil("the list of type " + type, () -> !callsOf("User/drainageCutList", since).isEmpty() && !shown(list, R.id.loading_web));
            settle(100);
            assertTrue(typeSent(since, type));
            assertEquals(expected[type - 1], names(list));
        }

        main.findViewById(R.id.ll_menu1).performClick();
        main.findViewById(R.id.ll_menu4).performClick();
        tab(main, 3).getView().findViewById(R.id.iv_msg).performClick();
        MyMsgActivity messages = follow(main, MyMsgActivity.class);
        int since = callCount();
        ((View) withText(messages.getWindow().getDecorView(), "放水新口子").getParent()).performClick();
        ProductListActivity list = follow(messages, ProductListActivity.class);
        waitUntil("the messages' list", () -> !callsOf("User/drainageCutList", since).isEmpty() && !shown(list, R.id.loading_web));
        settle(100);
        // The message entry is expected to send type 2 and to show the same names as the second
        // tab entry.
        assertTrue(typeSent(since, 2));
        assertEquals(expected[1], names(list));
    }

    /**
     * Reads only the first drainageCutList call after the mark. Splitting on spaces and & keeps
     * "type=2" from matching "type=20".
     */
    private boolean typeSent(int since, int type) {
        return Arrays.asList(callsOf("User/drainageCutList", since).get(0).split("[ &]")).contains("type=" + type);
    }

    /**
     * Depth first, a view before its children and children in order, returning the first TextView
     * whose text matches exactly, or null; hidden views are searched too.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Reads only the rows the ListView has laid out as children, not every adapter item.
     */
    private static String names(ProductListActivity activity) {
        ListView rows = activity.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names.toString();
    }
}
