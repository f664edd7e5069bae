package com.tordera.loan;

import android.app.Application;
import android.content.Context;

import com.tordera.loan.util.ServerUrls;

/**
 * Keeps the application context for the classes that have no other one.
 */
public class MainApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The server hosts are settings: the req_url, img_head and req_m_url strings.
        ServerUrls.apiBaseUrl = getString(R.string.req_url);
        ServerUrls.cdnBaseUrl = getString(R.string.img_head);
        ServerUrls.ddmBaseUrl = getString(R.string.req_m_url);
    }
}
