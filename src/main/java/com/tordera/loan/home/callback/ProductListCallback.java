/*
 * Callback delivering one list of LoanProduct objects through onProductsLoaded.
 */
package com.tordera.loan.home.callback;

import com.tordera.loan.model.LoanProduct;

import java.util.List;

/**
 * 产品列表组件更新回调接口定义
 */
public interface ProductListCallback {

    void onProductsLoaded(List<LoanProduct> products);
}
