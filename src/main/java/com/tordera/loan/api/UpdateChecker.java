/*
 * Asks the Api/update endpoint for this app's latest version and compares its version code with
 * the installed one. A newer version sets the shared hasUpdate flag. It opens UpdateActivity only
 * when the update is forced or the check was started manually. A manual check with no newer
 * version shows a toast instead.
 */
package com.tordera.loan.api;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.tordera.loan.MainApplication;
import com.tordera.loan.model.ApplyRecord;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net.ResponseParser;
import com.tordera.loan.ui2.UpdateActivity;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class UpdateChecker {

    /**
     * Reset to false when each check begins and set to true only when a response reports a higher
     * version code. It stays false if the request fails.
     */
    public static boolean hasUpdate = false;

    /**
     * autoCheck true means a background check: the update screen opens only for a forced update,
     * and the up-to-date toast is not shown.
     */
    public static void checkAppUpdate(final Activity activity, final boolean autoCheck) {
        hasUpdate = false;
        String appName = AppUtils.getAppName(activity);
        String versionName = AppUtils.getVersionName(activity);
        Logger.logInfo("checkAppUpdate  appName = " + appName);

        Map<String, String> params = new HashMap();
        params.put("at", "Api/update");
        params.put("app_name", appName);
        params.put("version", versionName);

        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onFailure(int errorCode, String reason) {

            }

            @Override
            public void onSuccess(String json) {
                ApplyRecord record = ResponseParser.parseUpdateInfo(json);
                // Example: installed code 12 against a reported 13 takes this branch. A reported
                // 12 against an installed 12 counts as up to date.
                if (record.getVersionCode() > AppUtils.getVersionCode(MainApplication.getAppContext())) {
                    hasUpdate = true;

                    if (record.isForce() || !autoCheck) {
                        // The extras carry every update field to UpdateActivity. The application
                        // context builds the intent, but the given activity starts it.
                        Intent intent = new Intent(MainApplication.getAppContext(), UpdateActivity.class);
                        intent.putExtra("version_code", record.getVersionCode());
                        intent.putExtra("version_name", record.getVersionName());
                        intent.putExtra("url", record.getDownloadUrl());
                        intent.putExtra("describe", record.getDescription());
                        intent.putExtra("is_force", record.isForce());

                        activity.startActivity(intent);
                    }
                } else {
                    if (!autoCheck) {
                        Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
