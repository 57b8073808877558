package com.bravilia.android.support;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

/**
 * The app's Application class (named in the manifest). Holds the application context for the
 * code that has no Activity at hand, and the Play subscription product ids that DescriptionPlay
 * asks the billing library about.
 */
public class GlobalApplication extends Application {

    public static ArrayList<String> subscriptionIds = new ArrayList<>();

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
