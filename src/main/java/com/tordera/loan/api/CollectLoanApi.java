/*
 * Sends one signed request to the "Loan/collect" route with a product id and phone number. It
 * hands the parsed response to the callback, and only on success. The timestamp and signature are
 * built from the session and app key held in ApiConstants.
 */
package com.tordera.loan.api;

import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net.ResponseParser;

import java.util.HashMap;
import java.util.Map;

public class CollectLoanApi implements ApiService {
    /** 提交收藏 */
    public void submitCollect(String id, String phone, Callback callback) {
        // Taken once so that the timeStr parameter and the signature input carry the same time
        // string.
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Loan/collect");
        params.put("phone", phone);
        params.put("id", id);
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        // The sign inputs are id, session, phone, app key and timestamp, in that order, so a
        // change to the parameters sent must be matched here.
        params.put("sign", DateUtil.sign(id, ApiConstants.session, phone, ApiConstants.appKey, dtime));

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                callback.onResult(ResponseParser.parseDownloadInfo(jsonStr));
            }
        });
    }
}
