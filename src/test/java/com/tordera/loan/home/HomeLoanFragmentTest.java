/*
 * Exercises the loan tab at index 1 through its RefreshListView. The first test covers page 1 with
 * eight ids, a pull-to-refresh that asks for page 1, load-more for page 2 and then an empty page,
 * and the sort, amount and type dropdowns. The second test runs on a 360dp-tall screen, where the
 * type menu must scroll, and checks that the last option is both shown in the heading and coloured
 * as chosen. Each test sets root and list first; the helpers share them to read products between
 * header and footer, read the header or footer label, and send touch and scroll events.
 */
package com.tordera.loan.home;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.widget.RefreshListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeLoanFragmentTest extends AppTestCase {

    private View root;
    private RefreshListView list;

    @Test
    public void showsPagesRefreshesLoadsMoreSortsAndFilters() {
        MainActivity main = signIn(newPhone());
        root = openTab(main, 1);
        list = root.findViewById(R.id.listView);
        // Eight ids only once the first page has been bound.
        waitUntil("page 1", () -> ids().size() == 8);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), ids());

        // Requests are counted from here, so callsOf returns only the refresh and later pages, in
        // order.
        int before = callCount();
        // A 70dp drag must be enough to start the refresh, shown by the header reading 正在刷新... at
        // once, then 下拉刷新 again once the refresh ends.
        pull(DensityUtil.dpToPx(70));
        assertEquals("正在刷新...", label(0));
        waitUntil("the refresh", () -> label(0).equals("下拉刷新"));
        assertEquals("page=1", page(callsOf("lists", before).get(0)));

        scrollToEnd();
        // While page 2 loads, the last row, the footer, reads 正在加载....
        assertEquals("正在加载...", label(list.getCount() - 1));
        waitUntil("page 2", () -> ids().size() == 16);
        assertEquals("page=2", page(callsOf("lists", before).get(1)));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"), ids());

        scrollToEnd();
        // Page 3 comes back empty, so the footer switches to 没有更多了. Another scroll to the end must
        // send no request, leaving three list calls (refresh, page 2, page 3) and still 16 ids.
        waitUntil("the end of the list", () -> label(list.getCount() - 1).equals("没有更多了"));
        scrollToEnd();
        settle(300);
        assertEquals(3, callsOf("lists", before).size());
        assertEquals(16, ids().size());

        // Sort option 1 reorders the 16 loaded products, starting 3, 12, 5, 14.
        choose(R.id.ll_integrated_sort, R.id.lv_sort1, 1);
        assertEquals("下款率最高", text(R.id.tv_sort1));
        assertEquals(Arrays.asList("3", "12", "5", "14"), ids().subList(0, 4));
        // Amount option 3 and then type option 3 combine to leave only 10, 2 and 16, and the
        // dropdown area ll_list must be hidden again after a choice.
        choose(R.id.ll_quota_sort, R.id.lv_sort2, 3);
        assertEquals("5000-10000元", text(R.id.tv_sort2));
        choose(R.id.ll_type_sort, R.id.lv_sort3, 3);
        assertEquals("不查征信", text(R.id.tv_sort3));
        assertEquals(Arrays.asList("10", "2", "16"), ids());
        assertFalse(root.findViewById(R.id.ll_list).isShown());
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void aTypeChosenFurtherDownTheMenuIsTheRowMarked() {
        root = openTab(signIn(newPhone()), 1);
        list = root.findViewById(R.id.listView);
        waitUntil("page 1", () -> ids().size() == 8);
        // Choosing type 1 first means another row is already marked before the last row is picked,
        // so the colour check shows that the mark moved.
        choose(R.id.ll_type_sort, R.id.lv_sort3, 1);
        root.findViewById(R.id.ll_type_sort).performClick();
        ListView types = root.findViewById(R.id.lv_sort3);
        // setSelection scrolls the options so the last row is laid out; its child index is its
        // position minus the first visible one, for example last 7 with first visible 3 gives
        // child 4.
        int last = types.getCount() - 1;
        types.setSelection(last);
        settle(100);
        TextView row = (TextView) ((ViewGroup) types.getChildAt(last - types.getFirstVisiblePosition())).getChildAt(0);
        types.performItemClick(types.getChildAt(last - types.getFirstVisiblePosition()), last, last);
        settle(100);

        assertEquals(row.getText().toString(), text(R.id.tv_sort3));
        // The chosen row must turn orangeWord even though it was off screen when the menu opened.
        assertEquals(root.getResources().getColor(R.color.orangeWord), row.getCurrentTextColor());
    }

    /**
     * Opens a dropdown, requires its option list to be visible, and clicks the option at position.
     * Position also serves as the child index, so it only works for rows laid out from the top.
     */
    private void choose(int menu, int options, int position) {
        root.findViewById(menu).performClick();
        settle(100);
        ListView optionList = root.findViewById(options);
        assertTrue(optionList.isShown());
        optionList.performItemClick(optionList.getChildAt(position), position, position);
        settle(100);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        // Starts after the headers and stops before the footers, so the pull header and the
        // load-more footer are never cast to LoanProduct.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            ids.add(((LoanProduct) list.getItemAtPosition(i)).getProductId());
        }
        return ids;
    }

    /** The text of the pull header (0) or the load-more footer (last). */
    private String label(int position) {
        // A fresh view is asked from the adapter with no convertView, so the label can be read
        // even when that row is scrolled off screen.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /**
     * Treats the text after the first space of a recorded call as a query string and returns its
     * page parameter, for example "GET a=1&page=2" gives "page=2". It returns null when there is
     * none, and a call with no space is read whole because indexOf gives -1.
     */
    private static String page(String call) {
        for (String param : call.substring(call.indexOf(' ') + 1).split("&")) {
            if (param.startsWith("page=")) {
                return param;
            }
        }
        return null;
    }

    private void pull(int distance) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, two moves to half and full distance, then up where the finger stopped. For
        // a distance of 70 that is 10, 45, 80, 80, with events 50ms apart from a single down time.
        int[] ys = {10, 10 + distance / 2, 10 + distance, 10 + distance};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, ys[i], 0));
        }
    }

    private void scrollToEnd() {
        // Selects the position before the footer, then reports an idle scroll state by hand,
        // because no real scroll happens; this lets the list's idle handling run as it would after
        // a user scroll.
        list.setSelection(list.getCount() - 2);
        settle(100);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
