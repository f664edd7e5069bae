/*
 * Keeps a paged, sorted and filtered loan list for a records view. loadPage fetches a page from
 * LoanListApi, tags each item with its fetch position, sorts the page and appends it to totalList;
 * updateShowList then walks totalList from showIndex and copies up to 50 items that pass the price
 * range and tag filter into showList. Sort, filter and range changes clear showList and rebuild it
 * from the first item without a request, while loadMore shows more cached items first and fetches
 * the next page only when none were added.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.api.LoanListApi;
import com.tordera.loan.home.callback.RecordsView;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.ui2.ProductDetailActivity;
import com.tordera.loan.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoanListPresenter extends BasePresenter<LoanListApi,RecordsView> {
    /**
     * Items handed to the view; cleared on every sort, filter or range change and on page 1.
     */
    private List<LoanProduct> showList = new ArrayList<>();
    private List<LoanProduct> totalList = new ArrayList<>();
    /**
     * Position in totalList just after the last item added to showList; the next updateShowList
     * resumes there.
     */
    private int showIndex = 0;
    /**
     * Next page to request; incremented only after a non-empty page.
     */
    private int page = 1;
    private int sortType = 0;
    /**
     * "0" means no tag filter.
     */
    private String filterKey = "0";
    private int minPrice = 0;
    /**
     * Both zero means no price filter; otherwise an item passes when its max or its min amount
     * lies within the inclusive range.
     */
    private int maxPrice = 0;

    public LoanListPresenter(RecordsView view) {
        attachView(new LoanListApi(),view);
    }
    private List<LoanProduct> sortItems(List<LoanProduct> list) {
        // Sort types: 0 fetch order then register-time order, 1 apply count descending, 2 speed
        // ascending, 3 max amount descending, 4 interest rate ascending; any other value leaves
        // the order unchanged.
        switch (sortType) {
            case 0:
                Collections.sort(list, new Comparator<LoanProduct>() {
                    public int compare(LoanProduct m1, LoanProduct m2) {
                        // Each item's fetch order comes from loadPage, so this restores
                        // fetch order before sortByRegisterTime.
                        return (m1.getFetchOrder() - m2.getFetchOrder()); // Ascending
                    }
                });
                return ProductDetailActivity.sortByRegisterTime(list);
            case 1:
                Collections.sort(list, new Comparator<LoanProduct>() {
                    public int compare(LoanProduct m1, LoanProduct m2) {
                        return (m2.getApplyCount() - m1.getApplyCount());
                    }
                });
                break;
            case 2:
                Collections.sort(list, new Comparator<LoanProduct>() {
                    public int compare(LoanProduct m1, LoanProduct m2) {
                        return (m1.getSpeed() - m2.getSpeed()); // Ascending
                    }
                });
                break;
            case 3:
                Collections.sort(list, new Comparator<LoanProduct>() {
                    public int compare(LoanProduct m1, LoanProduct m2) {
                        return (m2.getMaxAmount() - m1.getMaxAmount());
                    }
                });
                break;
            case 4:
                Collections.sort(list, new Comparator<LoanProduct>() {
                    public int compare(LoanProduct m1, LoanProduct m2) {
                        // Rates are compared at two decimals by truncating rate times 100 to int,
                        // so 0.125 and 0.129 both become 12 and compare equal.
                        return ((int)(m1.getInterestRate() * 100.00f) - (int)(m2.getInterestRate() * 100.00f)); // Ascending
                    }
                });
                break;
        }
        return list;
    }
    private boolean containsItem(List<String> tags,String key){
        for (int i=0;i<tags.size();i++){
            if (tags.get(i).equals(key))
                return true;
        }
        return false;
    }
    private void updateShowList(int page){
        Logger.logInfo("updateShowList page = " + page);

        int index = showIndex;
        int count = 0;
        // Stops after 50 added items or at the end of totalList, whichever comes first; skipped
        // items do not count toward the 50.
        while (count < 50 && index < totalList.size()) {
            LoanProduct item = totalList.get(index);
            if (minPrice + maxPrice != 0) {
                // Example: for range 1000 to 5000, an item with min 500 and max 800 is skipped,
                // while min 500 and max 2000 is kept because its max lies in range.
                if ((item.getMaxAmount() < minPrice || item.getMaxAmount() > maxPrice) && (item.getMinAmount() < minPrice || item.getMinAmount() > maxPrice)) {
                    index++;
                    continue;
                }
            }
            if ("0".equals(filterKey) || containsItem(item.getTags(),filterKey)) {
                showList.add(item);
                count++;
                index++;
                // showIndex moves only past added items, so trailing items that were filtered out
                // are scanned again on the next call.
                showIndex = index;
                Logger.logInfo("updateShowList add mIndexShow = " + showIndex);
            } else {
                index++;
            }
        }
        if (isViewAttached()) {
            // Page 1 replaces the list on the view. Any other value, including 0 from sort, filter
            // or range changes, goes to onListUpdated.
            if (page == 1) {
                getView().onListLoaded(showList);
            } else {
                getView().onListUpdated(showList);
            }
            getView().enableLoadMore();

        }

    }
    private void loadPage(int page){
        model.loadLoanList(page, new LoanListApi.LoanListCallback<LoanProduct>() {
            @Override
            public void onLoansLoaded(List<LoanProduct> list) {
                Logger.logInfo("getLoanList onResult size = " + list.size()+",page = " + page);
                // An empty page leaves the lists and page number unchanged and only calls
                // disableLoadMore.
                if (list.size() == 0) {
                    if (isViewAttached()) {
                        getView().disableLoadMore();
                    }
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    // Fetch order continues across pages: after a first page of 20, the first item
                    // of page 2 gets 20.
                    int rank = i;
                    if (page > 1) {
                        rank += totalList.size();
                    }
                    list.get(i).setFetchOrder(rank);
                }
                // Only the new page is sorted, so after appends totalList is sorted page by page,
                // not as a whole, until setSortType sorts everything.
                List<LoanProduct> sorted = sortItems(list);

                // Page 1 replaces the cached lists instead of appending to them.
                if (page <= 1) {
                    totalList.clear();
                    showList.clear();
                    showIndex = 0;
                }
                totalList.addAll(sorted);
                updateShowList(page);
                // Advances the field, not the page parameter captured by this callback.
                LoanListPresenter.this.page ++;

            }

            @Override
            public void onTagsLoaded(List list) {
                if (isViewAttached())getView().onTagsLoaded(list);
            }
        });
    }
    public void setSortType(int type){
        Logger.logInfo("sortList type = " + type);
        sortType = type;
        // Sorts the whole cached list, then rebuilds the visible list from its start.
        totalList = sortItems(totalList);
        showList.clear();
        showIndex = 0;
        Logger.logInfo("sortList type mIndexShow = " + showIndex);
        updateShowList(0);
    }
    public void setFilterKey(String key) {
        filterKey = key;
        showList.clear();
        showIndex = 0;
        updateShowList(0);
    }

    /**
     * Types 0 to 5 map to fixed ranges; an unknown type keeps the previous range but still
     * rebuilds the list.
     */
    public void setPriceRange(int type){
        switch (type) {
            case 0:
                minPrice = 0;
                maxPrice = 0;
                break;
            case 1:
                minPrice = 0;
                maxPrice = 1000;
                break;
            case 2:
                minPrice = 1000;
                maxPrice = 5000;
                break;
            case 3:
                minPrice = 5000;
                maxPrice = 10000;
                break;
            case 4:
                minPrice = 10000;
                maxPrice = 50000;
                break;
            case 5:
                minPrice = 50000;
                maxPrice = 2000000000;
                break;
        }
        showList.clear();
        showIndex = 0;
        updateShowList(0);
    }
    public void onCreate() {
        Logger.logInfo("loan pre onCreate ");
        // Resetting to page 1 makes a repeated onCreate reload from the first page and clear the
        // lists.
        page = 1;
        loadPage(page);
    }

    public void loadMore(){
        Logger.logInfo("loadMore mIndexShow = " + showIndex);
        Logger.logInfo("loadMore mTotalList.size() = " + totalList.size());
        // Cached items are tried first with page 2, so the view appends; a request follows only
        // when no cached item passed the filters.
        if (showIndex < totalList.size()) {
            int size = showList.size();
            updateShowList(2);
            if (size != showList.size()) {
                return;
            }
        }
        loadPage(page);
    }
}
