/*
 * Static, process-wide profile fields that the models read to fill views and icons.
 */
package com.tordera.loan.ui.bean;

public class UserInfo {

    public static String nickName;
    public static String phone;
    public static String avatarUrl = "a";
    public static int notificationCount = 0;
    public static int actionCount = 0;
}
