package com.bravilia.android.support;

import java.net.URL;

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
                        return chain.proceed(request.newBuilder().url(redirect(request.url())).build());
                    })
                    .build();
        }
        return client;
    }

    /** The address a request goes to: the code's own, or the same path and query on "bravilia.server". */
    public static HttpUrl redirect(HttpUrl url) {
        String server = System.getProperty("bravilia.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        HttpUrl target = HttpUrl.get(server);
        return url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
    }

    /** The same for the code's HttpURLConnection calls. */
    public static URL redirect(URL url) {
        return redirect(HttpUrl.get(url)).url();
    }

    public static OkHttpClient getInstance() {
        return getClient();
    }
}
