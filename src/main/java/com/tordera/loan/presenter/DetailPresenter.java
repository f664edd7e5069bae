/*
 * Starts three NewCutApi requests from onCreate, one per view section, and guards every callback
 * with isViewAttached so a result arriving after detach is dropped.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.api.NewCutApi;
import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.home.callback.StatusCallback;
import com.tordera.loan.model.Statistics;

/**
 * Forwards NewCutApi results to the view: statistics and items from loadNewCuts, the type 3 result
 * to onFutureLoaded and the type 2 result to onHistoryLoaded.
 */
public class DetailPresenter extends BasePresenter<NewCutApi,StatusCallback> {
    public DetailPresenter(StatusCallback view) {
        attachView(new NewCutApi(),view);
    }

    public void onCreate() {
        // The three requests are started one after another, none waiting on another's result.
        model.loadNewCuts(new NewCutApi.NewCutCallback() {
            @Override
            public void onStatisticsLoaded(Statistics status) {
                if (isViewAttached()) getView().onStatisticsLoaded(status);
            }

            @Override
            public void onItemsLoaded(Object object) {
                // Items from loadNewCuts are shown as the view's today section.
                if (isViewAttached()) getView().onTodayLoaded(object);
            }
        });
        model.loadNewCutsType3(new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                // Results are passed on uncast; the view method decides their type.
                if (isViewAttached()) getView().onFutureLoaded(object);
            }
        });
        model.loadNewCutsType2(new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                if (isViewAttached()) getView().onHistoryLoaded(object);
            }
        });
    }
}
