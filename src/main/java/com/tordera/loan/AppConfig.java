package com.tordera.loan;

/**
 * Values of this build, and the home settings the last Home reply carried.
 */
public class AppConfig {

    public static String channel = "official";
    public static int smId = 1;
    public static String appId = "1";
    /**
     * Name of the mipmap shown as the app icon on the about page.
     */
    public static String iconName = "ic_launcher";
    public static String hiddenInfo = "channel " + channel + ", smId " + smId;

    // Stored by HomeApi.loadHome
    public static String jsonField;
    public static String recommend;
    public static String codes;
    public static String putCode;
}
