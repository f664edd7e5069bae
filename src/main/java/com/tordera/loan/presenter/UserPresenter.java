/*
 * Pairs an ApiServiceImpl model with a FragmentMarker view; onCreate only logs, so starting it
 * sends no request.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.api.ApiServiceImpl;
import com.tordera.loan.home.callback.FragmentMarker;
import com.tordera.loan.util.Logger;

public class UserPresenter extends BasePresenter<ApiServiceImpl,FragmentMarker> {
    public UserPresenter(FragmentMarker view) {
        attachView(new ApiServiceImpl(),view);
    }

    public void onCreate() {
        Logger.logInfo("UserPresenter onCreate");
    }
}
