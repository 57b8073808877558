package com.bravilia.android.support;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one OkHttpClient of the app. While the system property "bravilia.server" is set (for
 * example http://127.0.0.1:8080), every request goes to that scheme, host and port, path and
 * query kept; while it is unset, requests go where the code sends them.
 */
public class HttpClientHolder {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        String server = System.getProperty("bravilia.server");
                        if (server == null || server.isEmpty()) {
                            return chain.proceed(request);
                        }
                        HttpUrl target = HttpUrl.get(server);
                        HttpUrl url = request.url().newBuilder()
                                .scheme(target.scheme()).host(target.host()).port(target.port()).build();
                        return chain.proceed(request.newBuilder().url(url).build());
                    })
                    .build();
        }
        return client;
    }

    public static OkHttpClient getInstance() {
        return getClient();
    }
}
