/*
 * Every method has an empty body, so calls through this class do nothing, although callers still
 * build the message strings.
 */
package com.tordera.loan.util;

public class Logger {

    public static void logInfo(String str) {
    }

    public static void logInfoTag(String tag, String str) {
    }

    public static void logWarn(String str) {
    }

    public static void logWarnTag(String tag, String str) {
    }
}
