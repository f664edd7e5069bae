/*
 * Sends a nickname change to the server and reacts to the reply. onSubmit URL-decodes the typed
 * name, signs it with the session and time, and sends it. Both callbacks hide the given spinner
 * first. A "0" reply finishes the hosting Activity unless keepOpen is set, while any other code or
 * an error shows a toast.
 */
package com.tordera.loan.ui.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.tordera.loan.ui.bean.ApiResult;
import com.tordera.loan.ui.contract.EditNameCallback;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net2.HttpRequestTask;
import com.tordera.loan.net2.ResponseCallback;
import com.tordera.loan.net2.ResponseParser;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class NameEditModel implements EditNameCallback {
    private String tag = "EditNameModel";
    private Context context;

    /**
     * When true, a successful save leaves the screen open.
     */
    private boolean keepOpen = false;

    public NameEditModel(Context context) {
        this.context = context;
    }

    public EditNameCallback asCallback() {
        return this;
    }

    @Override
    public void onSubmit(final View spinner, String name) {

        String timeStr = DateUtil.getTimeStr();

        // Stays the name as typed if decoding throws, as it does for a lone "%" in "100%".
        String decodedName = name;
        try {
            // A "+" decodes to a space and "%41" to "A", so "Ann+Lee" is sent as "Ann Lee".
            decodedName = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        Map<String, String> map = new HashMap<>();
        map.put("TYPE", "user/userName?");
        map.put("keyword", ApiConstants.session);
        map.put("name", decodedName);
        map.put("timeStr", timeStr);
        // The signature covers the decoded name sent above, as the server receives it.
        map.put("sign", DateUtil.sign(ApiConstants.session, decodedName, ApiConstants.appKey, timeStr));
        // The request needs an Activity context, since both send and finish cast it.
        HttpRequestTask.send((Activity) context, map, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {

                Logger.logInfoTag(tag, response);

                // Hidden before the code check, so a rejected reply also clears it.
                spinner.setVisibility(View.GONE);
                ApiResult result = ResponseParser.parseResult(response);

                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!keepOpen) {
                    ((Activity) context).finish();
                }
            }

            @Override
            public void onError(int code, String message) {
                spinner.setVisibility(View.GONE);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
