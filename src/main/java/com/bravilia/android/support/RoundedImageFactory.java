/*
 * Builds RoundedImageView instances laid out for a vertical LinearLayout, can load a Uri into one,
 * and reads a photo's orientation from the media store. It also has a private resize-and-convert
 * path like ImageHelper's. The maxSize field is shared state: a small createImageView call lowers
 * it to the 130dp width in pixels, and it stays lowered for any later resizing on the same
 * instance.
 */
package com.bravilia.android.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import unnamed.DensityUtil;

public class RoundedImageFactory {
    /**
     * It starts at 1280 and is only ever lowered, by createImageView with isSmall true.
     */
    private int maxSize = 1280;

    /**
     * Example: with maxSize 1280, a 1000 wide by 3000 high image gives height 1280 and width
     * round(1280 / 3.0) = 427. It returns null on OutOfMemoryError.
     */
    private Bitmap resizeAndConvert(Bitmap originalImage) {
        try {
            int height = originalImage.getHeight();
            int width = originalImage.getWidth();
            int newHeight;
            int newWidth;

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
            return copyWithConfig(originalImage, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            Log.e("", "-- OOM Error in setting image");
            return null;
        }
    }

    /**
     * Drawing onto a new bitmap of the given config converts the pixel format; with RGB_565 any
     * transparency is lost.
     */
    private Bitmap copyWithConfig(Bitmap originalImage, Bitmap.Config config) {
        Bitmap resultImage = Bitmap.createBitmap(
                originalImage.getWidth(),
                originalImage.getHeight(),
                config);
        Canvas canvas = new Canvas(resultImage);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(originalImage, 0, 0, paint);
        return resultImage;
    }

    /**
     * Returns -1 when the query finds other than exactly one row, 0 when the query returns no
     * cursor, and otherwise the value of the orientation column.
     */
    public int getExifOrientation(Context context, Uri photoUri) {
        int result = 0;
        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(photoUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() != 1) {
                cursor.close();
                return -1;
            }
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }

    /**
     * The default view crops to fill its box, has 5dp rounded corners, spans the parent's width
     * with a height that wraps its content, and sits 20dp below the previous view.
     */
    public RoundedImageView createRoundedImageView(Context context) {
        RoundedImageView imageView = new RoundedImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setCornerRadius(DensityUtil.dpToPx(5.0F));
        imageView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int)DensityUtil.dpToPx(20.0F), 0, 0);
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    /**
     * The view is returned at once; Picasso loads the image asynchronously and fills the view when
     * it arrives.
     */
    public RoundedImageView createLoadedImageView(Context context, Uri data) {
        RoundedImageView roundedImageView = createImageView(context, true);
        Picasso.get().load(data.toString()).into(roundedImageView);
        return roundedImageView;
    }

    // A small view is 130dp wide and also lowers maxSize to that width
    public RoundedImageView createImageView(Context context, boolean isSmall) {
        // It starts from the default view and replaces its layout params, so only the width
        // changes; the 20dp top margin is set again.
        RoundedImageView imageView = createRoundedImageView(context);
        LinearLayout.LayoutParams layoutParams;
        if (isSmall) {
            // This write changes maxSize for the whole instance, not just this view.
            maxSize = (int) DensityUtil.dpToPx(130.0F);
            layoutParams = new LinearLayout.LayoutParams(
                    (int) DensityUtil.dpToPx(130.0F),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.setMargins(0, (int)DensityUtil.dpToPx(20.0F), 0, 0);
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    // Other names the screens use for the methods above.
    public RoundedImageView create(Context context) {
        // These aliases only forward their arguments and add no behavior.
        return createRoundedImageView(context);
    }

    public RoundedImageView createEmpty(Context context, boolean isSmall) {
        return createImageView(context, isSmall);
    }

    public RoundedImageView createFromUri(Context context, Uri data) {
        return createLoadedImageView(context, data);
    }
}
