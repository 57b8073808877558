package unnamed;

import android.content.Context;

import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a form to the API on the calling thread, so it must run off the main thread. Auth is the
 * same as ApiRequest's.
 */
public class FormPoster {

    private final Context context;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public FormPoster(Context context) {
        this.context = context;
    }

    public void addField(String key, String value) {
        fields.put(key, String.valueOf(value));
    }

    /**
     * Returns the reply body, or null when the call fails or answers with an error code.
     */
    public String post(String url) {
        Request request = ApiRequest.buildRequest(context, url, fields, "POST");
        try (Response response = HttpClientHolder.getClient().newCall(request).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().string() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
