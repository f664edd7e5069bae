/*
 * Starts two HomeApi requests from onCreate: the start item goes to onSingleItem and the apply
 * history list to onItemsReceived. Each result is cast to its expected type and dropped if the
 * view has detached.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.api.HomeApi;
import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.home.callback.ResultCallback;
import com.tordera.loan.model.LoanProduct;

import java.util.List;

public class ProductPresenter extends BasePresenter<HomeApi,ResultCallback> {

    public ProductPresenter(ResultCallback view) {
        attachView(new HomeApi(),view);
    }

    public void onCreate() {
        model.loadHomeStart(new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                if (isViewAttached())getView().onSingleItem((LoanProduct) object);
            }
        });
        model.loadApplyHistory(new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                if (isViewAttached())getView().onItemsReceived((List<LoanProduct>) object);
            }
        });
    }
}
