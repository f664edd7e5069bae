/*
 * Loads one page of activity entries from the server and puts them at the front of the caller's
 * list. loadPage sends a signed request through HttpRequestTask. On a "0" code it inserts the page
 * and reports to the hosting screen through PagedListView; other codes and errors only toast.
 * cancel stops later replies from touching the list.
 */
package com.tordera.loan.ui.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordera.loan.ui.bean.ApiResult;
import com.tordera.loan.ui.bean.ContentItem;
import com.tordera.loan.ui.contract.ActionLoader;
import com.tordera.loan.ui.contract.PagedListView;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net2.HttpRequestTask;
import com.tordera.loan.net2.ResponseCallback;
import com.tordera.loan.net2.ResponseParser;
import com.tordera.loan.image.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionModel implements ActionLoader {
    private String tag = "MyActionModel";
    private Context context;
    /**
     * Once set it stays set, and each later reply skips the list update.
     */
    private boolean cancelled = false;

    public ActionModel(Context context) {
        this.context = context;
    }

    @Override
    public void loadPage(final int page, final List<ContentItem> items) {

        String timeStr = DateUtil.getTimeStr();
        Map<String, String> map = new HashMap<>();
        map.put("TYPE", "user/Active?");
        map.put("keyword", ApiConstants.session);
        map.put("page", String.valueOf(page));
        map.put("timeStr", timeStr);
        // The sign arguments go session, page, app key, time; the page string matches the "page"
        // entry above.
        map.put("sign", DateUtil.sign(ApiConstants.session, String.valueOf(page), ApiConstants.appKey, timeStr));
        // context must be an Activity that also implements PagedListView, or the casts here and in
        // onSuccess throw ClassCastException.
        HttpRequestTask.send((Activity) context, map, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                List<ContentItem> pageItems = new ArrayList<>();
                ApiResult result = ResponseParser.parseResultList(response, pageItems);
                // An empty page means no more pages; e.g. a reply with 0 entries gives hasMore
                // false and addedCount 0.
                boolean hasMore = pageItems.size() > 0;

                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!cancelled) {
                    // Index 0 puts the new page before existing entries, so a list holding [a, b]
                    // and a page [c] becomes [c, a, b].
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

    public ActionLoader asLoader() {
        return this;
    }
}
