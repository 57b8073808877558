package com.bravilia.android.support;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one OkHttpClient of the app. When the system property "bravilia.server" is set (for example
 * http://127.0.0.1:8080), every request goes to that scheme, host and port, path and query kept.
 */
public class HttpClientHolder {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            String server = System.getProperty("bravilia.server");
            final HttpUrl target = server == null || server.isEmpty() ? null : HttpUrl.get(server);
            if (target != null) {
                builder.addInterceptor(chain -> {
                    Request request = chain.request();
                    HttpUrl url = request.url().newBuilder()
                            .scheme(target.scheme()).host(target.host()).port(target.port()).build();
                    return chain.proceed(request.newBuilder().url(url).build());
                });
            }
            client = builder.build();
        }
        return client;
    }

    public static OkHttpClient getInstance() {
        return getClient();
    }
}
