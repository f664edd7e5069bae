package com.tordera.loan.ui.contract;

public interface PagedListView {

    /**
     * addedCount is the size of the page just added; hasMore is false for an empty page.
     */
    void onDataLoaded(boolean hasMore, int addedCount);
}
