package com.bravilia.android.support;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets up Universal Image Loader once, with the configuration the screens use when they set it up
 * themselves (a small memory cache, images cached on disk as RGB_565). Callers use it as
 * init or initImageLoader; both do the same. Images come through HttpClientHolder.redirect, so
 * "bravilia.server" reaches them too.
 */
public class ImageLoaderSetup {

    public static synchronized void initImageLoader(Context context) {
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        Context app = context.getApplicationContext();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app)
                .memoryCache(new UsingFreqLimitedMemoryCache(10 * 1024 * 1024))
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(app)))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build())
                .imageDownloader(new BaseImageDownloader(app) {
                    @Override
                    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
                        return super.createConnection(HttpClientHolder.redirect(new URL(url)).toString(), extra);
                    }
                })
                .build());
    }

    public static void init(Context context) {
        initImageLoader(context);
    }

    public static void initImageLoaderFromApp() {
        initImageLoader(GlobalApplication.getAppContext());
    }
}
