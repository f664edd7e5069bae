/*
 * Keeps the screen's short and long sides in pixels and a scale of shortSide / 750 for sizing
 * values designed on a 750-pixel base. init must run before the getters or scaleToScreen, which
 * return 0 until then. The context passed to init must be an Activity, or the cast fails.
 */
package com.tordera.loan.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * 屏幕大小工具类.
 *
 */
public class ScreenUtil {

    static int shortSide;//短边
    static int longSide; //长边
    static float scale;    //比例系数
    static float shortSideF;

    public static int getShortSide() {
        return shortSide;
    }

    public static int scaleToScreen(int viewValue) {
        // Example: a 1080-pixel short side gives a scale of 1.44, so 100 becomes 144; fractions
        // are truncated.
        return (int) (viewValue * scale);
    }

    public static void init(Context context) {
        Log.d("ttt", "P.init()");
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        Logger.logWarnTag("P", "DisplayMetrics = " + dm.widthPixels + " * " + dm.heightPixels);
        setShortSide((dm.widthPixels > dm.heightPixels) ? dm.heightPixels : dm.widthPixels);
        longSide = (dm.widthPixels > dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
    }

    public static int getLongSide() {
        return longSide;
    }

    private static void setShortSide(int shortSide) {
        ScreenUtil.shortSide = shortSide;
        shortSideF = shortSide;
        scale = shortSideF / 750;
        Log.d("ttt", "m_fValue = " + scale);
    }
}
