/*
 * Holds shared static values: the session that ResponseParser.parseLogin sets and
 * HttpRequestTask.send checks, an app key, and fixed integer codes.
 */
package com.tordera.loan.net2;

public class ApiConstants {

    public static String session = "";
    public static String appKey = "YOUR_APP_KEY";

    public static int codeAlbum = 101;
    public static int codeCamera = 102;
    public static int codeCrop = 103;
    public static int codeStoragePermission = 104;
    public static int codeCameraPermission = 105;


}
