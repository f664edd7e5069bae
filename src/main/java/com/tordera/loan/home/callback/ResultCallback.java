/*
 * Callback receiving either a single LoanProduct or a list of them.
 */
package com.tordera.loan.home.callback;

import com.tordera.loan.model.LoanProduct;

import java.util.List;

public interface ResultCallback {

    void onSingleItem(LoanProduct item);

    void onItemsReceived(List<LoanProduct> items);
}
