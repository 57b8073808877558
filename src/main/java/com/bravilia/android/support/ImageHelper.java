/*
 * Loads images by Uri through Picasso, shrinks them so neither side exceeds 1280 pixels and
 * redraws them into an RGB_565 bitmap. The save methods then write that bitmap as JPEG at quality
 * 75 into the app cache. Both save methods use the same cache file name, "file", so each call
 * replaces what the last one wrote, and the caller must use the file before saving again.
 */
package com.bravilia.android.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    // Shrinks the image so its longer side is at most maxSize and redraws it as RGB_565
    public Bitmap scaleBitmap(Bitmap originalImage, int maxSize) {
        try {
            int height = originalImage.getHeight();
            int width = originalImage.getWidth();
            int newHeight;
            int newWidth;

            // Example: 4000 wide by 3000 high with maxSize 1280 gives width 1280 and height
            // round(1280 / 1.333) = 960, which keeps the aspect ratio.
            if (height > maxSize || width > maxSize) {
                float ratio;
                if (height > width) {
                    newHeight = maxSize;
                    ratio = (float) height / width;
                    newWidth = Math.round(maxSize / ratio);
                } else {
                    newWidth = maxSize;
                    ratio = (float) width / height;
                    newHeight = Math.round(maxSize / ratio);
                }
                originalImage = Bitmap.createScaledBitmap(
                        originalImage, newWidth, newHeight, false);
            }

            // The redraw happens even when no scaling was needed, so the result never has an alpha
            // channel.
            Bitmap resultImage = Bitmap.createBitmap(
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(resultImage);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(originalImage, 0, 0, paint);
            return resultImage;
        } catch (OutOfMemoryError e) {
            Log.e("", "-- OOM Error in setting image");
            return null;
        }
    }

    /**
     * Picasso's get() loads synchronously and refuses to run on the main thread, so call this from
     * a background thread.
     */
    public Bitmap loadScaledBitmap(Uri imageUri, Context context) {
        Bitmap originalImage = null;
        try {
            originalImage = Picasso.get().load(imageUri).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (originalImage == null) {
            return null;
        }
        return scaleBitmap(originalImage, 1280);
    }

    public File saveBitmapToCache(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        Bitmap originalImage = scaleBitmap(bitmap, 1280);
        // The fixed name means this file and the one from saveUriToCache are the same path.
        File file1 = new File(context.getCacheDir(), "file");
        try {
            // If the file already exists, createNewFile returns false; the stream below truncates
            // and overwrites it either way.
            file1.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (originalImage != null) {
                originalImage.compress(Bitmap.CompressFormat.JPEG, 75, bos);
            }
            byte[] bitmapData = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(file1)) {
                fos.write(bitmapData);
                fos.flush();
            }
            return file1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same steps as loadScaledBitmap followed by saveBitmapToCache, so it also needs a background
     * thread.
     */
    public File saveUriToCache(Uri imageUri, Context context) {
        Bitmap originalImage = null;
        try {
            originalImage = Picasso.get().load(imageUri).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (originalImage == null) {
            return null;
        }
        originalImage = scaleBitmap(originalImage, 1280);
        File file1 = new File(context.getCacheDir(), "file");
        try {
            file1.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (originalImage != null) {
                originalImage.compress(Bitmap.CompressFormat.JPEG, 75, bos);
            }
            byte[] bitmapData = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(file1)) {
                fos.write(bitmapData);
                fos.flush();
            }
            return file1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
