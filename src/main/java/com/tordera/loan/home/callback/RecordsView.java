package com.tordera.loan.home.callback;

import com.tordera.loan.home.HomeLoanFragment.TypeItem;
import com.tordera.loan.model.LoanProduct;

import java.util.List;

/**
 * 记录页面相关组件更新回调接口定义
 */
public interface RecordsView {

    /**
     * The product list, loaded on page 1 or updated otherwise, the tags, and load-more switched off
     * after an empty page and on again after each update.
     */
    void onListLoaded(List<LoanProduct> items);

    void onListUpdated(List<LoanProduct> items);

    void onTagsLoaded(List<TypeItem> tags);

    void disableLoadMore();

    void enableLoadMore();
}
