/*
 * Converts dp to pixels using the application's display metrics and truncates toward zero, so 1.3
 * dp at density 1.5 gives 1.95 and then 1.
 */
package com.tordera.loan.util;

import android.content.res.Resources;
import android.util.TypedValue;

import com.tordera.loan.MainApplication;

/**
 * 根据手机的分辨率从 dp 的单位 转成为 px(像素).
 *
 */
public class DensityUtil {

    public static int dpToPx(float dp) {
        Resources r = MainApplication.getAppContext().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
