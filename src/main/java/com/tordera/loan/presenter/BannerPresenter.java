/*
 * Loads the home function buttons and the banner data through HomeDataApi and hands each result to
 * the attached MultiListCallback view. The loadBanners callback delivers two lists, banners and
 * loans, to separate view methods, and each result is dropped if the view is gone when it arrives.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.api.HomeDataApi;
import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.home.callback.MultiListCallback;
import com.tordera.loan.model.LoanProduct;

import java.util.List;

public class BannerPresenter extends BasePresenter<HomeDataApi,MultiListCallback> {
    public BannerPresenter(MultiListCallback view) {
        attachView(new HomeDataApi(),view);
    }

    public void onCreate() {
        model.loadFunctionButtons(new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                if (isViewAttached())getView().onCategoriesReceived((List) object);
            }
        });
        model.loadBanners(new HomeDataApi.BannerCallback() {
            @Override
            public void onBannersLoaded(List list) {
                if (isViewAttached())getView().onBannersReceived(list);
            }

            @Override
            public void onLoansLoaded(List list) {
                if (isViewAttached())getView().onItemsReceived(list);
            }
        });

    }
}
