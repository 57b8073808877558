package unnamed;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Answer of an ApiRequest, delivered on the main thread. onSuccess gets every reply with an HTTP
 * success code, whatever its info.status; onFailure gets transport errors and other codes. Callers
 * override either name of each pair: onResponse is the other name of onSuccess, onError of
 * onFailure.
 */
public interface ResponseCallback {

    default void onSuccess(JSONObject json, ApiResponse response, Call call, String body) {
        onResponse(json, response, call, body);
    }

    default void onResponse(JSONObject json, ApiResponse response, Call call, String body) {
    }

    default void onFailure(ApiResponse response, Call call, String body) {
        onError(response, call, body);
    }

    default void onError(ApiResponse response, Call call, String body) {
    }
}
