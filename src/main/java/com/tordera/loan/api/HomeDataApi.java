/*
 * Sends two signed home-data requests through HttpThread and hands the parsed results to
 * callbacks, only on success. One fetches function buttons with type "2". The other uses the
 * "loan" route, whose single response yields both banner slides and a product list.
 */
package com.tordera.loan.api;

import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net.ResponseParser;
import com.tordera.loan.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeDataApi implements ApiService {

    public void loadFunctionButtons(Callback callback) {
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/functionButton");
        params.put("type", "2");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        // Type "2" is both sent as a parameter and appended to the signature, so the two must
        // change together.
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime, "2"));

        HttpThread.execute(params, new ParseCallback() {
            @Override public void onFailure(int code, String msg) {}

            @Override public void onSuccess(String jsonStr) {
                callback.onResult(ResponseParser.parseCategories(jsonStr, "data"));
            }
        });
    }

    public void loadBanners(BannerCallback callback) {
        String dtime = DateUtil.getTimeStr();
        Logger.logInfo("getBannerData ");
        Map<String, String> params = new HashMap<>();
        params.put("at", "loan");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime));

        HttpThread.execute(params, new ParseCallback() {
            @Override public void onFailure(int code, String msg) {}

            @Override public void onSuccess(String jsonStr) {
                // Banners are delivered before loans, both parsed from the same response string;
                // HomeApi.loadHome uses the same two parsers on its own route.
                callback.onBannersLoaded(ResponseParser.parseSlides(jsonStr));
                callback.onLoansLoaded(ResponseParser.parseProductList(jsonStr));
            }
        });
    }


    // 多返回类型
    public interface BannerCallback<T> {
        /**
         * Each method runs once per successful loadBanners, banners first.
         */
        void onBannersLoaded(List<T> banners);
        void onLoansLoaded(List<T> loans);
    }
}
