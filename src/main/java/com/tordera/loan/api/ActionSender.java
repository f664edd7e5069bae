/*
 * Reports a user action to the Api/index endpoint as a GET request through HttpThread and ignores
 * the response. The varargs become a parameter map, which is signed with a timestamp and the
 * session. A call with three or more arguments is dropped when those arguments exactly repeat the
 * previous such call.
 */
package com.tordera.loan.api;

import com.tordera.loan.AppConfig;
import com.tordera.loan.MainApplication;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ActionSender {

    /**
     * Holds every argument of the most recent call with three or more arguments, joined together,
     * so an identical repeat can be skipped. Calls with one or two arguments neither read nor
     * change it.
     */
    private static String lastParam ;

    /**
     * @param value 0 act 1 did pid / did 2 phone 3 subAct
     */
    public static void sendAction(String... value) {
        final String version = AppUtils.getVersionName(MainApplication.getAppContext());
        // A null action sends nothing. An empty argument array fails here on the index instead of
        // returning.
        if(value[0]==null)
            return;
        Logger.logInfo("~~~sendAction~~~" + value[0]);

        String time = DateUtil.getTimeStr();

        Map<String, String> params = new HashMap();
        String act= value[0];
        String pid="";
        String did="";
        String phone = "";
        String subAct = "";
        String chan = AppConfig.channel;

        params.put("at", "Api/index");
        params.put("actId", act);
        params.put("version", version);
        params.put("chan", chan);
        params.put("smId", String.valueOf(AppConfig.smId));
        params.put("from", "android");
        params.put("keyword", ApiConstants.session);

        if(value.length>1){
            // An action starting with '1', such as "101", sends the second argument as deviceId.
            // Any other action, such as "201", sends it as pid. The field that is not used stays
            // empty in the signature.
            if(act.charAt(0)=='1'){
                did = value[1];
                params.put("deviceId", did);
            }else{
                pid = value[1];
                params.put("pid", pid);
            }
        }

        // Example: ("3", "p", "138") joins to "3p138", and a second identical call returns before
        // any request. Calling ("3", "p") twice sends both.
        if(value.length>2){
            StringBuilder tmpParam = new StringBuilder();
            for(int i=0;i<value.length;i++){
                tmpParam.append(value[i]);
            }

            Logger.logInfo("tmpParam = " + tmpParam);

            if(tmpParam.toString().equals(lastParam)){
                Logger.logInfo("~~~sendAction~~~ return");
                return;
            }

            lastParam = tmpParam.toString();
        }

        if (value.length > 2) {
            phone = value[2];
            params.put("phone", phone);
        }

        if (value.length > 3) {
            subAct = value[3];
            params.put("subAct", subAct);
        }

        params.put("timeStr", time);

        // The signature covers these fields in this fixed order, with empty strings for an absent
        // pid, did, phone or subAct. It must therefore be built after all of them are set.
        params.put("sign", DateUtil.sign(act, chan, did, "android", ApiConstants.session, phone, pid, ApiConstants.appKey, subAct, time));

        // Both callbacks are empty, so the result and any failure are discarded.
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
