package com.tordera.loan.net2;

public class ApiConstants {

    /**
     * Empty until parseLogin stores one; until then send() allows only login requests.
     */
    public static String session = "";
    public static String appKey = "YOUR_APP_KEY";

    public static int codeInvalidSession = 101;
    public static int codeServerBusy = 102;
    public static int codeMaintenance = 103;
    public static int codeForbidden = 104;
    public static int codeTimeout = 105;


}
