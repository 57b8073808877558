/*
 * Rounds each bitmap the image loader hands it, then sets the result on the target.
 */
package com.bravilia.android.support;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows a loaded book cover with rounded corners.
 */
public class ImageDisplayer implements BitmapDisplayer {

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // loadedFrom is ignored, so covers from memory, disk or network are rounded the same way.
        imageAware.setImageBitmap(ImageRounder.roundBitmapCorners(bitmap));
    }
}
