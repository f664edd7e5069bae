/*
 * Drives the home screen: onCreate creates a NewCutApi and requests the countdown schedule, the
 * icon list, function buttons, home sections, contact info and recommendations. The schedule pairs
 * time slots with products; updateCountDown finds the first slot still in the future and shows its
 * seconds left and product count as a badge, and when no future slot has products it fetches the
 * type 3 list and uses its first slot. refreshCountDown and resetBusy re-run this against the
 * cached list, and showCachedList shows the model's merged loans without a request.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.api.HomeApi;
import com.tordera.loan.api.NewCutApi;
import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.home.callback.HomeDataView;
import com.tordera.loan.model.Contact;
import com.tordera.loan.model.KeyValueList;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.Statistics;
import com.tordera.loan.model.TimeSlot;
import com.tordera.loan.ui2.ProductDetailActivity;
import com.tordera.loan.util.Logger;

import java.util.List;

public class HomePresenter extends BasePresenter<HomeApi,HomeDataView> {

    private NewCutApi newCutApi;
    /**
     * Set by the loadNewCuts result and replaced by a type 3 result; while null, countdown updates
     * do nothing.
     */
    private List<KeyValueList<TimeSlot, LoanProduct>> countDownItems;

    public HomePresenter(HomeDataView view) {
        attachView(new HomeApi(),view);
    }
    private void updateCountDown() {
        if (countDownItems == null) return;
        if (!isViewAttached()) return;

        int badgeCount = 0;
        for (int i = 0;i<countDownItems.size();i++) {
            // Slot timestamps are in seconds, compared with the current time divided by 1000.
            // Example: timestamp 1000 and now 940 give a countdown of 60 and that slot's product
            // count as the badge.
            long time = countDownItems.get(i).getKey().getTimestamp();
            long currentTime = System.currentTimeMillis() / 1000;
            Logger.logInfo(i + " time = " + time);
            Logger.logInfo(i + " currentTime = " + currentTime);
            if (time > currentTime) {
                getView().onCountDownLoaded((int) (time - currentTime));
                badgeCount = countDownItems.get(i).getValues().size();
                break;
            }
        }
        // A badge of zero, from no future slot or a future slot with no products, starts a type 3
        // request instead of showing a badge.
        if (badgeCount > 0) {
            getView().onBadgeCountLoaded(badgeCount);
        } else {
            newCutApi.loadNewCutsType3(new ApiService.Callback() {
                @Override
                public void onResult(Object object) {
                    countDownItems = (List<KeyValueList<TimeSlot, LoanProduct>>) object;
                    if (countDownItems.size() > 0) {
                        // Seconds left for the first slot of the new list; an empty list sends
                        // nothing to the view.
                        long time = countDownItems.get(0).getKey().getTimestamp() - (System.currentTimeMillis() / 1000);
                        if (isViewAttached()) {
                            getView().onCountDownLoaded((int) time);
                            getView().onBadgeCountLoaded(countDownItems.get(0).getValues().size());
                        }
                    }
                }
            });
        }
    }
    @Override
    public void resetBusy(){
        super.resetBusy();
        for (int i = 0; countDownItems != null&&i < countDownItems.size(); i++) {
            long time = countDownItems.get(i).getKey().getTimestamp();
            long currentTime = System.currentTimeMillis() / 1000;
            Logger.logInfo(i + " onResume time = " + time);
            Logger.logInfo(i + " onResume currentTime = " + currentTime);
            if (time > currentTime) {
                if (isViewAttached()) getView().onCountDownLoaded((int) (time - currentTime));
                break;
            }
        }
    }
    public void onCreate() {
        // newCutApi must exist before loadHomeData or any countdown refresh runs.
        newCutApi = new NewCutApi();
        loadHomeData();
    }
    public void loadHomeData(){
        newCutApi.loadNewCuts(new NewCutApi.NewCutCallback(){
            // Statistics are not used here.
            @Override
            public void onStatisticsLoaded(Statistics status) {

            }
            @Override
            public void onItemsLoaded(Object object) {
                // The countdown updates as soon as the schedule arrives, which may start the type
                // 3 request.
                countDownItems = (List<KeyValueList<TimeSlot, LoanProduct>>) object;
                updateCountDown();
            }
        });
        newCutApi.loadNewCutsType2(new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                // Replaces the shared icon list with the icons from this response.
                ProductDetailActivity.iconUrls.clear();
                // The static icon list is shared with ProductDetailActivity and filled in response
                // order.
                List<LoanProduct> list = (List<LoanProduct>) object;
                for (int i = 0; i < list.size(); i++) {
                    Logger.logInfo("--------add = " + list.get(i).getIconUrl());
                    ProductDetailActivity.iconUrls.add(list.get(i).getIconUrl());
                }
            }
        });
        model.loadFunctionButtons(new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                if (isViewAttached())getView().onCategoriesLoaded((List) object);
            }
        });
        model.loadHome(new HomeApi.HomeCallback() {
            @Override
            public void onBannersLoaded(List list) {
                if (isViewAttached())getView().onBannersLoaded(list);
            }

            @Override
            public void onRadiosLoaded(List list) {
                if (isViewAttached())getView().onRadiosLoaded(list);
            }

            @Override
            public void onLoansLoaded(List list) {
                if (isViewAttached())getView().onLoansLoaded(list);
            }
        });
        model.loadAbout(new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                if (isViewAttached())getView().onContactLoaded((Contact)object);
            }
        });

        // Recommendations are requested last and can be fetched again alone through loadRecommend.
        loadRecommend();
    }
    public void refreshCountDown(){
        Logger.logInfo("___refreshCountDownTime()___");
        updateCountDown();
    }
    public void loadRecommend() {
        model.loadRecommend(new ApiService.Callback() {
            @Override
            public void onResult(Object object) {
                if (isViewAttached()) getView().onRecommendLoaded((List<LoanProduct>) object);
            }
        });
    }

    /**
     * Shows the model's merged loans as recommendations without a request; a null list leaves the
     * view unchanged.
     */
    public void showCachedList(){
        if (isViewAttached()) {
            List<LoanProduct> list = model.getMergedLoans();
            if (list != null) {
                getView().onRecommendLoaded(list);
            }
        }
    }
}
