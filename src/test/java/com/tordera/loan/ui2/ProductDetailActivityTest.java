/*
 * Drives the product detail screen end to end and checks two static list helpers of
 * ProductDetailActivity directly. The first test signs in and taps the home row named 闪电贷. It then
 * follows the visit into the loaded web page, the browse history and the stored record list. It
 * goes on through the apply tap, the logged collect call, the apply record screen and its download
 * row. The helper tests assign the static ProductDetailActivity.registeredProducts, which the
 * helpers read, before each call.
 */
package com.tordera.loan.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.Notification;
import com.tordera.loan.util.SettingsStore;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductDetailActivityTest extends AppTestCase {

    @Test
    public void opensAProductRowRecordsTheVisitAndAppliesIntoTheApplyRecordsWithTheDownloadStarted() {
        String phone = newPhone();
        MainActivity main = signIn(phone);
        ViewGroup rows = tab(main, 0).getView().findViewById(R.id.ll_home_list);
        waitUntil("the product rows", () -> rows.getChildCount() > 0);
        // Every row whose name matches is clicked, not only the first, because the loop does not
        // stop after a hit.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("闪电贷".equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        ProductDetailActivity detail = follow(main, ProductDetailActivity.class);

        WebView page = detail.findViewById(R.id.web_view);
        // The URL is built from the local server port and product id 1, so the tapped row must be
        // product 1.
        assertEquals("http://127.0.0.1:" + backend.port() + "/web/loan/detail/1", shadowOf(page).getLastLoadedUrl());
        // The newest browse record, at index 0, must be this product, and the visit is also kept
        // as JSON text under recordList followed by the phone.
        assertEquals("1", BrowseHistoryActivity.browseRecords.get(0).getProductId());
        assertTrue(SettingsStore.getString(detail, "recordList" + phone).contains("\"id\":\"1\""));

        // The call count is taken before the tap, so the callsOf reads below see only requests
        // made after it.
        int since = callCount();
        detail.findViewById(R.id.tv_apply).performClick();
        waitUntil("the apply records", () -> shadowOf(detail).peekNextStartedActivity() != null);
        // Splitting the logged call on spaces and ampersands leaves each query parameter as its
        // own token, so "id=1" cannot match inside "id=12".
        List<String> collect = Arrays.asList(callsOf("Loan/collect", since).get(0).split("[ &]"));
        assertTrue(collect.contains("id=1") && collect.contains("phone=" + phone));
        // The apply is kept under registerList followed by the phone, next to the visit record.
        assertTrue(SettingsStore.getString(detail, "registerList" + phone).contains("\"id\":\"1\""));
        ApplyRecordActivity records = follow(detail, ApplyRecordActivity.class);
        assertEquals("1", records.getIntent().getStringExtra("download_id"));
        // Gives the list time to lay out its rows before row 0 is read.
        settle(100);
        View row = ((ListView) records.findViewById(R.id.listView)).getChildAt(0);
        assertEquals("闪电贷", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        TextView button = row.findViewById(R.id.tv_download);
        // The wait ends once the label leaves 暂停, and the next check requires that it did not fall
        // back to 下载 either.
        waitUntil("the download to end", () -> !"暂停".equals(button.getText().toString()));
        assertNotEquals("下载", button.getText().toString());
        assertTrue(row.findViewById(R.id.rl_progress).isShown());
    }

    @Test
    public void sortByRegisterTimePutsAppliedProductsLastEarliestFirst() {
        // With b applied at time 200 and d at 100, the unapplied a, c and e keep their order at
        // the front. The applied ones follow, earliest first, d then b. The input list stays
        // unchanged and a new list is returned.
        ProductDetailActivity.registeredProducts = registrations("b", 200, "d", 100);
        List<LoanProduct> list = products("a", "b", "c", "d", "e");

        List<LoanProduct> sorted = ProductDetailActivity.sortByRegisterTime(list);

        assertEquals("[a, c, e, d, b]", ids(sorted));
        assertEquals("[a, b, c, d, e]", ids(list));
        assertNotSame(list, sorted);
    }

    @Test
    public void buildShowListReplacesAppliedProductsWithUnappliedSparesNotShown() {
        // The assertions expect b, which is applied, to be swapped for e. Of the spares, c is
        // already in the list and x is applied, so e is the only one left. d is applied too, but
        // no spare remains for it, so the flag decides: true keeps d and false drops it. A null
        // list gives null.
        ProductDetailActivity.registeredProducts = registrations("b", 100, "d", 200, "x", 300);
        List<LoanProduct> list = products("a", "b", "c", "d");
        List<LoanProduct> spares = products("c", "x", "e");

        assertEquals("[a, e, c, d]", ids(ProductDetailActivity.buildShowList(list, spares, true)));
        assertEquals("[a, e, c]", ids(ProductDetailActivity.buildShowList(list, spares, false)));
        assertNull(ProductDetailActivity.buildShowList(null, spares, true));
    }

    /**
     * Takes alternating id and time pairs, and each time must be an Integer because of the cast.
     * An odd number of arguments throws at index i + 1.
     */
    private static List<Notification> registrations(Object... idsAndTimes) {
        List<Notification> records = new ArrayList<>();
        for (int i = 0; i < idsAndTimes.length; i += 2) {
            Notification record = new Notification();
            record.setProductId((String) idsAndTimes[i]);
            record.setTime((Integer) idsAndTimes[i + 1]);
            records.add(record);
        }
        return records;
    }

    private static List<LoanProduct> products(String... ids) {
        List<LoanProduct> products = new ArrayList<>();
        for (String id : ids) {
            LoanProduct product = new LoanProduct();
            product.setProductId(id);
            products.add(product);
        }
        return products;
    }

    /**
     * Renders the ids as list text such as "[a, b]" so whole orders can be compared as one string.
     */
    private static String ids(List<LoanProduct> products) {
        List<String> ids = new ArrayList<>();
        for (LoanProduct product : products) {
            ids.add(product.getProductId());
        }
        return ids.toString();
    }
}
