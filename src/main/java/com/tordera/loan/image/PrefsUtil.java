package com.tordera.loan.image;

import android.content.Context;

/**
 * The account's own values (session, account, contact, message counts) in the "Prefs" file.
 */
public class PrefsUtil {

    private static final String PREFS_NAME = "Prefs";

    /**
     * "" for a missing key.
     */
    public static String getPref(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * A null value removes the key.
     */
    public static void putPref(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
