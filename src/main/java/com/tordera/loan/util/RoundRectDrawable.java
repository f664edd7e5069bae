/*
 * Rounded GradientDrawable with a solid fill and an optional border. Radius and stroke width are
 * taken in dp and converted to pixels; the color arguments are color resource ids resolved through
 * ContextCompat.
 */
package com.tordera.loan.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;

/**
 * 有边框的圆角矩形.
 *
 */
public class RoundRectDrawable extends GradientDrawable {

    /**
     * This form sets no stroke, so no border is drawn.
     */
    public RoundRectDrawable(Context context, int cornerRadius, int fill) {

        setCornerRadius(DensityUtil.dpToPx(cornerRadius));
        setColor(ContextCompat.getColor(context, fill));
    }

    /**
     * @param context     显示用的 context.
     * @param dpRadius    圆角半径.
     * @param colorFill   填充颜色.
     * @param dpStroke    边线宽度.
     * @param colorStroke 边线颜色.
     */
    public RoundRectDrawable(Context context, int dpRadius, int colorFill, int dpStroke, int colorStroke) {
        super();
        setCornerRadius(DensityUtil.dpToPx(dpRadius));
        setColor(ContextCompat.getColor(context, colorFill));
        setStroke(DensityUtil.dpToPx(dpStroke), ContextCompat.getColor(context, colorStroke));
    }
}
