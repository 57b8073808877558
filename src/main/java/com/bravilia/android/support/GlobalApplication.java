package com.bravilia.android.support;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import io.socket.client.IO;

/**
 * The app's Application class (named in the manifest). Holds the application context for the
 * code that has no Activity at hand, and the Play subscription product ids that DescriptionPlay
 * asks the billing library about.
 */
public class GlobalApplication extends Application {

    public static ArrayList<String> subscriptionIds = new ArrayList<>(java.util.Arrays.asList("freetrial7days", "pro1month", "pro6month", "pro1year"));

    private static Context appContext;

    private static boolean picassoSet;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // what the library's FirebaseInitProvider does in a merged manifest: FirebaseInstanceId needs it
        FirebaseApp.initializeApp(this);
        // Images and the messenger's socket go where HttpClientHolder sends every other call
        ImageLoaderSetup.initImageLoader(this);
        if (!picassoSet) {
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .downloader(new OkHttp3Downloader(HttpClientHolder.getClient())).build());
            picassoSet = true;
        }
        IO.setDefaultOkHttpCallFactory(HttpClientHolder.getClient());
        IO.setDefaultOkHttpWebSocketFactory(HttpClientHolder.getClient());
    }
}
