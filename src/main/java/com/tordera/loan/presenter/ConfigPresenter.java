/*
 * Binds a CollectLoanApi model to a BaseMarker view; its onCreate is empty, so starting it sends
 * no request.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.api.CollectLoanApi;
import com.tordera.loan.home.callback.BaseMarker;

public class ConfigPresenter extends BasePresenter<CollectLoanApi, BaseMarker> {
    public ConfigPresenter(BaseMarker view) {
        attachView(new CollectLoanApi(),view);
    }

    public void onCreate() {

    }
}
