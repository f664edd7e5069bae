/*
 * Sends three signed requests through HttpThread: loading a product list, deleting apply entries,
 * and reporting a pid together with a package name. Each request builds a map holding the session
 * keyword and a timestamp, signs selected values with the app key, and starts the request. Only
 * the list request returns anything, and only on success.
 */
package com.tordera.loan.api;

import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net.ResponseParser;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.image.DateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoanApi implements ApiService {

    /**
     * Parses the product list and passes it to callback from HttpThread's handler. Type 5 is sent
     * as 2: loadCutList(5, cb) puts type=2 in the map and signs "2" after the session, app key and
     * time.
     */
    public void loadCutList(int type, ApiService.Callback<List<LoanProduct>> callback) {
        String time = DateUtil.getTimeStr();

        if (type == 5) {
            type = 2;
        }

        Map<String, String> params = new HashMap();
        params.put("at", "User/drainageCutList");
        params.put("type", "" + type);
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", time);
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, time, "" + type));
        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int errorCode, String reason) {

            }

            @Override
            public void onSuccess(String json) {
                List<LoanProduct> list = ResponseParser.parseProducts(json);
                callback.onResult(list);
            }
        });
    }

    /**
     * ids goes unchanged into both the id parameter and the signature. The response is ignored.
     */
    public void deleteApply(String ids) {
        String time = DateUtil.getTimeStr();

        Map<String, String> params = new HashMap();
        params.put("at", "Loan/delApply");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", time);
        params.put("id", ids);
        params.put("sign", DateUtil.sign(ids, ApiConstants.session, ApiConstants.appKey, time));
        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int errorCode, String reason) {

            }

            @Override
            public void onSuccess(String json) {
            }
        });
    }

    /**
     * Sends packageName under the title key. The signature order is pid, session, packageName, app
     * key, time, whatever order the map's entries come out in.
     */
    public void createRoot(String pid, String packageName) {
        String time = DateUtil.getTimeStr();

        Map<String, String> params = new HashMap();
        params.put("at", "Api/andRoot");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", time);
        params.put("pid", pid);
        params.put("title", packageName);
        params.put("sign", DateUtil.sign(pid, ApiConstants.session, packageName, ApiConstants.appKey, time));
        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int errorCode, String reason) {

            }

            @Override
            public void onSuccess(String json) {

            }
        });
    }
}
