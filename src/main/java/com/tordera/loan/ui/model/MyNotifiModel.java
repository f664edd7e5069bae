/*
 * Loads one page of notice entries and puts them at the front of the caller's list. It follows the
 * same flow as ActionModel but uses the user/notice endpoint and logs the raw reply. On a "0" code
 * the page goes in front of items and the hosting PagedListView is told its size. cancel only
 * stops that list update.
 */
package com.tordera.loan.ui.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordera.loan.ui.bean.ApiResult;
import com.tordera.loan.ui.bean.ContentItem;
import com.tordera.loan.ui.contract.NoticeLoader;
import com.tordera.loan.ui.contract.PagedListView;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net2.HttpRequestTask;
import com.tordera.loan.net2.ResponseCallback;
import com.tordera.loan.net2.ResponseParser;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyNotifiModel implements NoticeLoader {

    private String tag = "MyNotifiModel";
    /**
     * Once true, each later reply skips the list update; error and rejection toasts still show.
     */
    private boolean cancelled = false;
    private Context context;

    public MyNotifiModel(Context context) {
        this.context = context;
    }

    @Override
    public void loadPage(final int page, final List<ContentItem> items) {
        String timeStr = DateUtil.getTimeStr();
        Map<String, String> map = new HashMap<>();
        map.put("TYPE", "user/notice?");
        map.put("keyword", ApiConstants.session);
        map.put("page", String.valueOf(page));
        map.put("timeStr", timeStr);
        // page is signed between session and app key, matching the "page" entry sent above.
        map.put("sign", DateUtil.sign(ApiConstants.session, String.valueOf(page), ApiConstants.appKey, timeStr));
        HttpRequestTask.send((Activity) context, map, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.logInfoTag(tag, response);

                List<ContentItem> pageItems = new ArrayList<>();

                ApiResult result = ResponseParser.parseResultList(response, pageItems);

                // Worked out before the code check: a page of 3 entries gives hasMore true, and an
                // empty page gives false.
                boolean hasMore = pageItems.size() > 0;

                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!cancelled) {
                    // context must also implement PagedListView, or the cast on the next line
                    // throws ClassCastException.
                    items.addAll(0, pageItems);
                    ((PagedListView) context).onDataLoaded(hasMore, pageItems.size());
                }
            }

            @Override
            public void onError(int code, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    public NoticeLoader asLoader() {
        return this;
    }
}
