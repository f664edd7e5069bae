/*
 * Requests one page of the "lists" route. On success only, it delivers the parsed loans and then
 * the tags, both taken from the same response.
 */
package com.tordera.loan.api;

import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net.ResponseParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoanListApi implements ApiService {

    public void loadLoanList(int page, LoanListCallback callback) {
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "lists");
        // The page number is sent as its decimal string, so 3 becomes "3". It is not a sign input;
        // the signature uses only session, app key and timestamp.
        params.put("page", page + "");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime));

        HttpThread.execute(params, new ParseCallback() {
            @Override public void onFailure(int code, String msg) {}

            @Override public void onSuccess(String jsonStr) {
                // Loans and then tags both come from the same response.
                callback.onLoansLoaded(ResponseParser.parseProductList(jsonStr));
                callback.onTagsLoaded(ResponseParser.parseTags(jsonStr));
            }
        });
    }

    public interface LoanListCallback<T> {
        /**
         * Called once each per successful loadLoanList, loans before tags.
         */
        void onLoansLoaded(List<T> loans);
        void onTagsLoaded(List<T> tags);
    }
}
