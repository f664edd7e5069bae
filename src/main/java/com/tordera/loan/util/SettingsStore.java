/*
 * Stores settings in the private SharedPreferences file "Setting": one int under "ReservationDate"
 * and strings under keys the caller chooses. Every call reopens the same preferences by name.
 * Writes use apply(), which updates memory at once and saves to disk in the background, so an
 * immediate read sees the new value.
 */
package com.tordera.loan.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存可更改设置参数.
 *
 */
public class SettingsStore {

    private static final String STORE_NAME = "Setting";

    private static final String SETTING_RESERVATION_DATE = "ReservationDate";

    public static int getReservationDate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no date has been stored.
        return sharedPreferences.getInt(SETTING_RESERVATION_DATE, 0);
    }

    public static String getString(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        // Returns null for an absent key. Reading "ReservationDate" here throws ClassCastException
        // because that key holds an int.
        return sharedPreferences.getString(key, null);
    }

    public static void setReservationDate(Context context, int date) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SETTING_RESERVATION_DATE, date);
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
