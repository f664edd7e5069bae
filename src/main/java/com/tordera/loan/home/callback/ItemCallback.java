/*
 * Callback taking one LoanProduct item through its single onItemReceived method.
 */
package com.tordera.loan.home.callback;

import com.tordera.loan.model.LoanProduct;

public interface ItemCallback {

    void onItemReceived(LoanProduct item);
}
