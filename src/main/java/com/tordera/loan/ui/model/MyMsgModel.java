/*
 * Decides whether the notification and action icons show a new-content marker. showIcons sends a
 * signed message request. On a "0" reply it compares the counts in UserInfo with the counts stored
 * in the "msgNotification" and "msgAction" preferences. It loads the doc image at 20 by 20 pixels
 * when the current count is higher, or the arr image otherwise. Either load falls back to the app
 * icon on error.
 */
package com.tordera.loan.ui.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.tordera.loan.R;
import com.tordera.loan.ui.bean.ApiResult;
import com.tordera.loan.ui.bean.UserInfo;
import com.tordera.loan.ui.contract.MsgView;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net2.HttpRequestTask;
import com.tordera.loan.net2.ResponseCallback;
import com.tordera.loan.net2.ResponseParser;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class MyMsgModel implements MsgView {

    private String tag = "MyMsgModel";
    private Context context;
    private boolean detached = false;

    public MyMsgModel(Context context) {
        this.context = context;
    }

    @Override
    public void showIcons(final ImageView notificationIcon, final ImageView actionIcon) {
        String timeStr = DateUtil.getTimeStr();
        Map<String, String> map = new HashMap<>();
        map.put("TYPE", "user/message?");
        map.put("keyword", ApiConstants.session);
        map.put("timeStr", timeStr);
        map.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, timeStr));
        // context must be an Activity, or the cast throws ClassCastException.
        HttpRequestTask.send((Activity) context, map, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.logInfoTag(tag, response);

                ApiResult result = ResponseParser.parseNotice(response);

                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The stored counts are strings; a missing or empty one counts as 0.
                String countNotificationStr = PrefsUtil.getPref(context, "msgNotification");
                String countActionStr = PrefsUtil.getPref(context, "msgAction");

                Logger.logInfoTag(tag, countNotificationStr + "");
                Logger.logInfoTag(tag, countActionStr + "");

                // Reached only after the error check and the logging, so a detached model still
                // toasts a failed reply but touches no icon.
                if (detached) return;
                int countAction = TextUtils.isEmpty(countActionStr) ? 0 : Integer.parseInt(countActionStr);
                // Example: actionCount 5 with stored "3" gives 2 > 0, so the doc marker shows; a
                // stored "5" or higher gives the arr image.
                boolean newAction = (UserInfo.actionCount - countAction) > 0;
                (newAction ? Picasso.with(context).load(R.mipmap.doc).error(AppUtils.getAppIconResId(context)).resize(20, 20) : Picasso.with(context).load(R.mipmap.arr).error(AppUtils.getAppIconResId(context)))
                        .into(actionIcon);
                int countNotification = TextUtils.isEmpty(countNotificationStr) ? 0 : Integer.parseInt(countNotificationStr);
                // Same test as for actions, against the msgNotification count.
                boolean newNotification = (UserInfo.notificationCount - countNotification) > 0;
                (newNotification ? Picasso.with(context).load(R.mipmap.doc).error(AppUtils.getAppIconResId(context)).resize(20, 20) : Picasso.with(context).load(R.mipmap.arr).error(AppUtils.getAppIconResId(context)))
                        .into(notificationIcon);
            }

            @Override
            public void onError(int code, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public MsgView asView() {
        return this;
    }
}
