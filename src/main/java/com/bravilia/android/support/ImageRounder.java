/*
 * Redraws a bitmap onto a new ARGB_8888 bitmap of the same size, through a rounded rectangle
 * filled by a shader of the source. The corners outside the curve stay transparent. round is a
 * second name for the same call.
 */
package com.bravilia.android.support;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Book covers with rounded corners.
 */
public class ImageRounder {

    public static Bitmap roundBitmapCorners(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The corner radius grows with the width: a 250 px wide cover gets 10 px corners at every
        // height.
        float radius = bitmap.getWidth() / 25f;
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    public static Bitmap round(Bitmap bitmap) {
        return roundBitmapCorners(bitmap);
    }
}
