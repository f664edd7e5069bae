/*
 * Submits a collect request for a product id and account through CollectLoanApi; onCreate is
 * empty, so nothing runs until submitCollect is called.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.api.CollectLoanApi;
import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.home.callback.ItemCallback;
import com.tordera.loan.model.LoanProduct;

public class RecordPresenter  extends BasePresenter<CollectLoanApi, ItemCallback> {
    public RecordPresenter(ItemCallback view) {
        attachView(new CollectLoanApi(),view);
    }

    /**
     * The returned object is cast to LoanProduct and passed on only while the view is attached.
     */
    public void submitCollect(String id,String account) {
        model.submitCollect(id, account, new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                if (isViewAttached())getView().onItemReceived((LoanProduct) object);
            }
        });
    }
    public void onCreate() {

    }
}
