package com.tordera.loan.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request times and signatures, and small helpers the screens share.
 */
public class DateUtil {

    /**
     * The request time sent as timeStr: seconds since the epoch.
     */
    public static String getTimeStr() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Today as "MMdd" in the device time zone, e.g. "0305".
     */
    public static String getTodayMmdd() {
        return AppUtils.formatTime(System.currentTimeMillis(), "MMdd");
    }

    /**
     * Lowercase hex MD5 of the values joined in the given order; a null value counts as "". The
     * order is part of the signature, and values such as the app key are signed without being sent.
     */
    public static String sign(String... values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (value != null) {
                joined.append(value);
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows the login panel of MainActivity, bringing that screen to the front when another one is
     * showing.
     */
    public static void redirectToLogin(Activity activity) {
        MainActivity.showLoginPanel(false);
        if (!(activity instanceof MainActivity)) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    /**
     * Formats a time given in seconds.
     */
    public static String formatTime(String format, long seconds) {
        return AppUtils.formatTime(seconds * 1000, format);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
