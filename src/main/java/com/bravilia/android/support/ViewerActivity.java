/*
 * Shows one image full screen in a zoomable PhotoView, taking its address from the "src" extra.
 * When hasThumb is true, a smaller variant at the same address with "_thumb" added is shown first.
 * The full image is requested once that load completes, fails or is cancelled, so it replaces the
 * thumbnail in the same view. With hasThumb false the full image is loaded at once.
 */
package com.bravilia.android.support;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravilia.android.R;

public class ViewerActivity extends AppCompatActivity {

    PhotoView photoView;
    String imageSrc;
    /**
     * Defaults to true, so a thumbnail is tried first unless the intent says otherwise.
     */
    boolean hasThumb = true;

    /**
     * Loads the full image at imageSrc into the same view, cached on disk but not in memory.
     */
    private void loadImage() {
        ImageLoader.getInstance().displayImage(
                imageSrc
                , photoView
                , new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());
    }

    /**
     * Only the back button's id is handled; clicks from any other view do nothing.
     */
    public void onClickViewer(View v) {
        switch (v.getId()) {
            case R.id.viewerBtnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        // The loader has to be initialised before either display call below.
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        // Without extras, imageSrc stays null and hasThumb stays true.
        if (getIntent().getExtras() != null) {
            imageSrc = getIntent().getStringExtra("src");
            hasThumb = getIntent().getBooleanExtra("hasThumb", true);
        }

        photoView = findViewById(R.id.image);

        if (hasThumb) {
            // The suffix is appended to the whole string, so a source ending in cover.jpg is
            // requested as cover.jpg_thumb.
            ImageLoader.getInstance().displayImage(
                    imageSrc + "_thumb"
                    , photoView
                    , new DisplayImageOptions.Builder()
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build(),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        // Whatever happens to the thumbnail, the full image is still requested.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            loadImage();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            loadImage();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            loadImage();
                        }
                    });
        } else {
            loadImage();
        }

    }
}
