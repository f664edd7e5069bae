/*
 * Base URLs for the API, CDN and web hosts; the fields are public and not final, so they can be
 * reassigned at run time.
 */
package com.tordera.loan.util;

public class ServerUrls {

    public static String apiBaseUrl = "https://api.host.example/";
    public static String cdnBaseUrl = "https://cdn.host.example/";
    public static String ddmBaseUrl = "https://web.host.example/";
}
