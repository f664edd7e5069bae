/*
 * Drives LoanListPresenter through a RecordsView that copies each list it is given into shown,
 * stores loaded tags, and counts disableLoadMore calls as empty pages. After paging to 16 products
 * and one empty page, the test checks each sort type against an ordered key. It also checks the
 * amount range and tag filters on their own and together, and that setting either back to its
 * default brings all 16 back.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.home.HomeLoanFragment.TypeItem;
import com.tordera.loan.home.callback.RecordsView;
import com.tordera.loan.model.LoanProduct;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoanListPresenterTest extends AppTestCase {

    private final List<LoanProduct> shown = new ArrayList<>();
    private final List<TypeItem> tags = new ArrayList<>();
    private int emptyPages;

    private final RecordsView view = new RecordsView() {
        @Override
        public void onListLoaded(List<LoanProduct> items) {
            shown.clear();
            shown.addAll(items);
        }

        // Updates replace shown just as loads do, so shown always holds the last list the
        // presenter sent.
        @Override
        public void onListUpdated(List<LoanProduct> items) {
            onListLoaded(items);
        }

        @Override
        public void onTagsLoaded(List<TypeItem> loaded) {
            tags.clear();
            tags.addAll(loaded);
        }

        @Override
        public void disableLoadMore() {
            emptyPages++;
        }

        @Override
        public void enableLoadMore() {
        }
    };

    @Test
    public void pagesAppendUntilAnEmptyPageThenSortFilterAndRangeApplyToAll() {
        signIn(newPhone());
        LoanListPresenter presenter = new LoanListPresenter(view);
        presenter.start();
        waitUntil("page 1", () -> shown.size() == 8);
        presenter.loadMore();
        waitUntil("page 2", () -> shown.size() == 16);
        int before = callCount();
        presenter.loadMore();
        waitUntil("the empty page 3", () -> emptyPages == 1);
        // Only the page-3 request is sent, and its empty reply keeps the 16 products already
        // shown.
        assertEquals(1, callsOf("lists", before).size());
        assertEquals(16, shown.size());

        presenter.setSortType(1);
        // Sort 1 puts the highest apply count first; negating the key lets assertOrdered check for
        // ascending order.
        assertOrdered(p -> -p.getApplyCount());
        assertEquals("3", shown.get(0).getProductId());
        presenter.setSortType(2);
        assertOrdered(LoanProduct::getSpeed);
        assertEquals("7", shown.get(0).getProductId());
        presenter.setSortType(3);
        assertOrdered(p -> -p.getMaxAmount());
        assertEquals("15", shown.get(0).getProductId());
        presenter.setSortType(4);
        // Rates are compared at hundredths, so 0.051 and 0.059 both become 5 and count as a tie.
        assertOrdered(p -> (int) (p.getInterestRate() * 100));
        presenter.setSortType(0);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"), ids());

        presenter.setPriceRange(3);
        // Range 3 keeps seven products and range 5 keeps four, both in the original order.
        assertEquals(Arrays.asList("2", "5", "8", "10", "13", "14", "16"), ids());
        presenter.setPriceRange(5);
        assertEquals(Arrays.asList("6", "8", "11", "15"), ids());
        presenter.setPriceRange(0);
        assertEquals(16, shown.size());

        // The id of the third tag is its label text.
        assertEquals("不查征信", tags.get(2).getId());
        presenter.setFilterKey(tags.get(2).getId());
        assertEquals(Arrays.asList("2", "6", "10", "16"), ids());
        presenter.setPriceRange(3);
        // The range and tag filters combine: of 2, 6, 10 and 16, only 2, 10 and 16 are in range 3.
        assertEquals(Arrays.asList("2", "10", "16"), ids());
        presenter.setPriceRange(0);
        // Filter key "0" clears the tag filter, and together with range 0 all 16 come back.
        presenter.setFilterKey("0");
        assertEquals(16, shown.size());
    }

    /**
     * Requires all 16 products and a non-decreasing key between each neighbouring pair, printing
     * the full id order on failure.
     */
    private void assertOrdered(ToIntFunction<LoanProduct> key) {
        assertEquals(16, shown.size());
        for (int i = 1; i < shown.size(); i++) {
            assertTrue("position " + i + " of " + ids(), key.applyAsInt(shown.get(i - 1)) <= key.applyAsInt(shown.get(i)));
        }
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (LoanProduct product : shown) {
            ids.add(product.getProductId());
        }
        return ids;
    }
}
