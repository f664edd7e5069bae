/*
 * Calls the same "Home/newCutList" route with type 1, 2 or 3 and passes parsed results to a
 * callback, only on success. Each variant sends its type and also appends it as the last signature
 * input. Type 2 yields a product list. Type 1 yields a parsed item object plus Statistics. Type 3
 * yields a parsed item object through the same parser as type 1, called with a different second
 * argument.
 */
package com.tordera.loan.api;

import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.model.Statistics;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net.ResponseParser;

import java.util.HashMap;
import java.util.Map;

public class NewCutApi implements ApiService {

    public void loadNewCutsType2(Callback callback) {
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/newCutList");
        params.put("type", "2");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        // The last sign argument repeats the type, so the type parameter and this value must stay
        // equal.
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime, "2"));

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                callback.onResult(ResponseParser.parseProductList(jsonStr));
            }
        });
    }

    public void loadNewCuts(NewCutCallback callback) {
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/newCutList");
        params.put("type", "1");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime, "1"));

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                // Parser argument 1 goes with type 1 here, while loadNewCutsType3 pairs type 3
                // with argument 2.
                callback.onItemsLoaded(ResponseParser.parseEnterList(jsonStr, 1));
                // Statistics is parsed from the same response and delivered after the items.
                callback.onStatisticsLoaded(ResponseParser.parseProductCount(jsonStr));
            }
        });
    }

    public void loadNewCutsType3(Callback callback) {
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/newCutList");
        params.put("type", "3");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime, "3"));

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                callback.onResult(ResponseParser.parseEnterList(jsonStr, 2));
            }
        });
    }

    // 多返回类型
    public interface NewCutCallback<T> {
        /**
         * Takes a single T rather than a list; loadNewCuts calls it before onStatisticsLoaded.
         */
        void onItemsLoaded(T items);
        void onStatisticsLoaded(Statistics stats);
    }

}
