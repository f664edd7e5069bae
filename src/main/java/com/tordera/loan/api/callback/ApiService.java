/*
 * Declares the generic one-method Callback that LoanApi uses to return parsed results.
 */
package com.tordera.loan.api.callback;

public interface ApiService {

    interface Callback<T> {
        void onResult(T t);
    }

}
