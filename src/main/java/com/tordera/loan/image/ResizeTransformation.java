package com.tordera.loan.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales a picture to desiredWidth, keeping its aspect ratio. resultHeight is 0 until a picture
 * has been scaled, which Picasso's resize reads as "keep the aspect ratio".
 */
public class ResizeTransformation implements Transformation {

    public int desiredWidth;
    public int resultHeight;

    public ResizeTransformation(int width) {
        desiredWidth = width;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        resultHeight = source.getHeight() * desiredWidth / source.getWidth();
        Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, resultHeight, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "width" + desiredWidth;
    }
}
