package com.tordera.loan.home.callback;

import com.tordera.loan.home.HomeLoanFragment.TypeItem;
import com.tordera.loan.model.LoanProduct;

import java.util.List;

/**
 * 记录页面相关组件更新回调接口定义
 */
public interface RecordsView {

    /**
     * Two separate product lists plus typed records, and a loading indicator shown and hidden
     * around the requests.
     */
    void onListLoaded(List<LoanProduct> items);

    void onSecondListLoaded(List<LoanProduct> items);

    void onRecordsLoaded(List<TypeItem> records);

    void showLoading();

    void hideLoading();
}
