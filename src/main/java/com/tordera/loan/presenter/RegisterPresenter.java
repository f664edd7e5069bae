/*
 * Uses LoanApi to load a list by type for a ProductListCallback view and to send delete and update
 * calls; it does not override onCreate, so start sends nothing.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.api.LoanApi;
import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.home.callback.ProductListCallback;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.util.Logger;

import java.util.List;

public class RegisterPresenter extends BasePresenter<LoanApi,ProductListCallback> {
    public RegisterPresenter(ProductListCallback view) {
        attachView(new LoanApi(),view);
    }

    public void loadList(int type) {
        // Type 0 sends no request and leaves the view unchanged.
        if (type == 0) return;
        model.loadCutList(type, new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                if (isViewAttached())getView().onProductsLoaded((List<LoanProduct>) object);
            }
        });
    }
    /**
     * No result reaches the view; deleteIds is passed to the model as given.
     */
    public void deleteInfo(String deleteIds){
        Logger.logInfo("deleteRegisterInfo ids = " + deleteIds);
        model.deleteApply(deleteIds);
    }
    public void updateInfo(String id, String packageName) {
        model.createRoot(id, packageName);
    }
}
