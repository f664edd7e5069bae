/*
 * Wraps several home-screen requests. Each one builds a parameter map keyed by an "at" route, adds
 * the session, a timestamp and a signature, sends it through HttpThread, and passes parsed results
 * to a callback only when the request succeeds. loadHome also stores several parsed values in
 * AppConfig statics for other code to read. loadRecommend is the only method that keeps state: it
 * stores the replacement list and the merged display list in fields. getMergedLoans reads those
 * fields, so it has data to work with only after a recommend response has arrived.
 */
package com.tordera.loan.api;

import com.tordera.loan.AppConfig;
import com.tordera.loan.api.callback.ApiService;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net.ResponseParser;
import com.tordera.loan.ui2.ProductDetailActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeApi implements ApiService {

    // 临时保存数据
    private List<LoanProduct> replaceList;
    /**
     * Both lists stay null until loadRecommend succeeds; after that, showList already holds the
     * merged list.
     */
    private List<LoanProduct> showList;
    private String pendingText = "";
    /** 最终显示列表（供 UI 直接使用） */
    public List<LoanProduct> getMergedLoans() {
       // Calls buildShowList again on the already merged showList and the stored replaceList,
       // passing false as the third flag where loadRecommend passes true.
       return ProductDetailActivity.buildShowList(showList, replaceList, false);
    }

    // ==================================================
    // 首页数据（banners / radios / loans）
    // ==================================================
    public void loadHome(HomeCallback callback) {
        // Captured once so that the timeStr parameter and the signature below are computed from
        // the same value.
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        // The signature covers session, app key and timestamp in this order; the methods that send
        // a type append it as a fourth sign argument.
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime));

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                // The three callbacks fire in the order banners, radios, loans, all parsed from
                // the same response string. The AppConfig statics below are replaced only after
                // that, so code running inside these callbacks still sees the values from the
                // previous response.
                callback.onBannersLoaded(ResponseParser.parseSlides(jsonStr));
                callback.onRadiosLoaded(ResponseParser.parseRadios(jsonStr));
                callback.onLoansLoaded(ResponseParser.parseProductList(jsonStr));
                // Each successful loadHome overwrites these four statics with plain assignments;
                // nothing from earlier responses is kept.
                AppConfig.jsonField = ResponseParser.parseJsonField(jsonStr);
                AppConfig.recommend = ResponseParser.parseRecommend(jsonStr);
                AppConfig.codes = ResponseParser.parseCodes(jsonStr);
                AppConfig.putCode = ResponseParser.parsePutCode(jsonStr);
            }
        });
    }

    // ==================================================
    // 申请记录
    // ==================================================
    public void loadApplyHistory(Callback callback) {
        // Uses the same signed parameter set as loadHome with only the route changed; the response
        // goes through parseProducts rather than parseProductList.
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Loan/applyHistory");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime));

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                callback.onResult(ResponseParser.parseProducts(jsonStr));
            }
        });
    }

    // ==================================================
    // 关于页面
    // ==================================================
    public void loadAbout(Callback callback) {
        // Only the route is sent here, with no session, timestamp or signature, unlike every other
        // request in this class.
        Map<String, String> params = new HashMap<>();
        params.put("at", "User/about");
        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                callback.onResult(ResponseParser.parseContact(jsonStr));
            }
        });
    }

    // ==================================================
    // 推荐列表
    // ==================================================
    public void loadRecommend(Callback callback) {
        // The fields are written inside onSuccess, so when this method returns they still hold the
        // previous values until the response arrives; each later successful call replaces both
        // lists.
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/recom");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime));

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                // Both lists come from the same response; replaceList is kept unmerged for
                // getMergedLoans.
                replaceList = ResponseParser.parseReplaceList(jsonStr);
                showList = ResponseParser.parseProductList(jsonStr);
                // showList is replaced by the merged list, which is what the callback receives.
                showList = ProductDetailActivity.buildShowList(showList, replaceList, true);
                callback.onResult(showList);
            }
        });
    }

    // ==================================================
    // 功能按钮（type=1）
    // ==================================================
    public void loadFunctionButtons(Callback callback) {
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/functionButton");
        // This type value must match the fourth sign argument below; HomeDataApi sends the same
        // route with type "2".
        params.put("type", "1");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime, "1"));

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                callback.onResult(ResponseParser.parseCategories(jsonStr, "data"));
            }
        });
    }

    // ==================================================
    // 首页启动数据
    // ==================================================
    public void loadHomeStart(Callback callback) {
        // Uses the same signed parameters as loadHome; the body is parsed with parseProductDetail
        // and passed whole to the callback.
        String dtime = DateUtil.getTimeStr();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/homeStart");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", dtime);
        params.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, dtime));

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int code, String msg) {}

            @Override
            public void onSuccess(String jsonStr) {
                callback.onResult(ResponseParser.parseProductDetail(jsonStr));
            }
        });
    }


    // 多返回类型
    public interface HomeCallback<T> {
        /**
         * loadHome calls each of these three methods once per successful response, in the order
         * declared here.
         */
        void onBannersLoaded(List<T> banners);
        void onRadiosLoaded(List<T> radios);
        void onLoansLoaded(List<T> loans);
    }
}
