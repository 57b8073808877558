/*
 * Builds and runs one backend call with OkHttp. Callers add parameters, then start the call with
 * one of the send methods. All of these use POST except get, which uses GET. buildRequest puts the
 * parameters into a form body or a URL query and adds a bearer token from the "settings"
 * preferences when one is stored. The asynchronous answer is parsed as JSON into an ApiResponse
 * and handed to the ResponseCallback through deliver, which moves it onto the main thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SnackbarHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the backend API. Parameters go in the form body (POST) or the query (GET), the
 * stored user token goes in the Authorization header, and the answer comes back to the
 * ResponseCallback on the main thread, through the activity when one is given.
 */
public class ApiRequest {

    private final ResponseCallback callback;
    /**
     * Insertion order is kept, so parameters go out in the order they were added. Adding a key
     * again replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Holds only the latest call. Starting a second call on this object replaces it, and cancel
     * then affects only that second call.
     */
    private Call call;

    public ApiRequest(ResponseCallback callback) {
        this.callback = callback;
    }

    public void addParam(String key, String value) {
        // String.valueOf turns a null value into the text "null", so a null is still sent as a
        // parameter.
        params.put(key, String.valueOf(value));
    }

    public void addField(String key, String value) {
        addParam(key, value);
    }

    public void addParameter(String key, String value) {
        addParam(key, value);
    }

    public void send(String url, View view, Activity activity) {
        sendRequest(url, view, activity, "POST");
    }

    public void execute(String url, View view, Activity activity) {
        sendRequest(url, view, activity, "POST");
    }

    public void load(String url, View view, Activity activity) {
        sendRequest(url, view, activity, "POST");
    }

    public void sendPost(String url, View view, Activity activity) {
        sendRequest(url, view, activity, "POST");
    }

    public void get(String url, View view, Activity activity) {
        sendRequest(url, view, activity, "GET");
    }

    public void sendRequest(String url, final View view, final Activity activity, String method) {
        // buildRequest runs on the caller's thread, so an error while building the request, such
        // as a malformed URL for GET, is thrown here rather than delivered to the callback.
        call = HttpClientHolder.getClient().newCall(buildRequest(GlobalApplication.getAppContext(), url, params, method));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // A failure caused by cancel() is dropped silently. Any other I/O failure reaches
                // onFailure with an empty ApiResponse and the exception text.
                if (!c.isCanceled()) {
                    deliver(activity, () -> callback.onFailure(new ApiResponse(), c, e.toString()));
                }
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string, and the response is
                // closed before parsing.
                String body = response.body() != null ? response.body().string() : "";
                response.close();
                JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    json = null;
                }
                // A body that is not a JSON object, including an empty one, yields an empty
                // ApiResponse and an empty JSONObject, so callbacks never receive a null result.
                ApiResponse apiResponse = json != null ? new ApiResponse(json) : new ApiResponse();
                JSONObject result = json != null ? json : new JSONObject();
                // The error snackbar depends only on the JSON status, not the HTTP code. A 200
                // response with status "error" shows the message and still calls onSuccess.
                if (view != null && "error".equals(apiResponse.getStatus())) {
                    // the view the caller hands in shows the server's error message
                    deliver(activity, () -> SnackbarHelper.getInstance().showSnackbarMessage(view, apiResponse.getMessage()));
                }
                // Success means an HTTP 2xx code. Any other code goes to onFailure with the parsed
                // response and the raw body.
                if (response.isSuccessful()) {
                    deliver(activity, () -> callback.onSuccess(result, apiResponse, c, body));
                } else {
                    deliver(activity, () -> callback.onFailure(apiResponse, c, body));
                }
            }
        });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    static Request buildRequest(Context context, String url, Map<String, String> params, String method) {
        Request.Builder builder = new Request.Builder().header("Accept", "application/json");
        // An empty stored token, which is also the default, means no Authorization header is sent.
        String token = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("token", "");
        if (!token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (method.equals("GET")) {
            // For GET, the parameters are appended to the URL's existing query, and HttpUrl
            // handles the encoding.
            HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.addQueryParameter(param.getKey(), param.getValue());
            }
            return builder.url(query.build()).build();
        }
        // Every method other than GET gets a form body, even when there are no parameters.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        return builder.url(url).method(method, form.build()).build();
    }

    private static void deliver(Activity activity, Runnable answer) {
        if (activity != null) {
            // runOnUiThread runs the answer at once if already on the UI thread. Without an
            // activity, the answer is posted to the main looper instead.
            activity.runOnUiThread(answer);
        } else {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
