package com.bravilia.android.support;

import okhttp3.OkHttpClient;

/**
 * Another name of the app's shared client; HttpClientHolder does the work.
 */
public class HttpClientProvider {

    public static OkHttpClient getClient() {
        return HttpClientHolder.getClient();
    }
}
