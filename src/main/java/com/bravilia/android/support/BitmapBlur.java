package com.bravilia.android.support;

import android.graphics.Bitmap;

/**
 * Another name of StackBlur, which does the work.
 */
public class BitmapBlur {

    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        return StackBlur.blur(source, radius, canReuseInBitmap);
    }
}
