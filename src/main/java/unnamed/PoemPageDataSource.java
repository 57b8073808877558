/*
 * Feeds a paged list of Book2 items from a poem API, keyed by page URLs that the server returns.
 * loadInitial requests a fixed endpoint, and the page URL fields in its response become keys.
 * loadAfter and loadBefore then request exactly those URLs. Every request adds the same query
 * parameters, including a language filter read from the "settings" preferences when one is stored.
 * Each element of the response's "poems" array is turned back into JSON text and passed to the
 * Book2 constructor.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.bravilia.android.objects.Book2;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.GlobalApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoemPageDataSource extends PageKeyedDataSource<String, Book2> {

    @Override
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, Book2> callback) {
        // The items and the next key are delivered through callback from inside this asynchronous
        // response handler, not from loadAfter itself.
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject messageObject, ApiResponse parsedObject
                    , Call call, String raw) {

                try {
                    List<Book2> data = new ArrayList<>();
                    // If the "poems" array or a page URL field is missing, a JSONException is
                    // thrown and caught below. onResult is then called with no items and no next key.
                    JSONArray items = messageObject.getJSONArray("poems");
                    for (int i = 0; i < items.length(); i++) {
                        // items.get(i).toString() gives the element's JSON text, so Book2 parses
                        // each poem from a string.
                        data.add(new Book2(items.get(i).toString()));
                    }

                    // The next_page_url field, passed through CacheCleaner.valueOrNull, becomes
                    // the key for the following loadAfter. A null key tells the paging library
                    // there are no more pages after this one.
                    callback.onResult(data, CacheCleaner.valueOrNull(messageObject.getString("next_page_url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(new ArrayList<Book2>(), null);
                }

            }

            @Override
            public void onFailure(ApiResponse parsedObject, Call call, String raw) {

            }
        });
        // Only a non-empty stored value adds "lang". With the default empty string, no language
        // filter is sent.
        if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) { // if has languages filter conditions
            request.addParam("lang", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
        }
        request.addParam("promotion_place", "top_popular_new");
        request.addParam("order", "desc");
        // params.key is a URL taken from an earlier response, and it is the address requested.
        request.execute(params.key, null, null);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull LoadCallback<String, Book2> callback) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject messageObject, ApiResponse parsedObject
                    , Call call, String raw) {

                try {
                    List<Book2> data = new ArrayList<>();
                    JSONArray items = messageObject.getJSONArray("poems");
                    for (int i = 0; i < items.length(); i++) {
                        data.add(new Book2(items.get(i).toString()));
                    }

                    // prev_page_url becomes the key for the next loadBefore. A JSON error ends
                    // with an empty page and no key, as in loadAfter.
                    callback.onResult(data, /*previous page key*/ CacheCleaner.valueOrNull(messageObject.getString("prev_page_url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(new ArrayList<Book2>(), null);
                }

            }

            @Override
            public void onFailure(ApiResponse parsedObject, Call call, String raw) {

            }
        });
        if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) { // if has languages filter conditions
            request.addParam("lang", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
        }
        request.addParam("promotion_place", "top_popular_new");
        request.addParam("order", "desc");
        // As in loadAfter, the page key itself is the URL requested.
        request.execute(params.key, null, null);
    }

    @Override
    public void loadInitial(@NonNull final LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, Book2> callback) {
        // params is never read, so the requested initial load size and the placeholder setting
        // have no effect here.
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject messageObject, ApiResponse parsedObject
                    , Call call, String raw) {

                try {
                    Log.e("dasdasd", raw);
                    Log.e("dasdasd", messageObject.toString());
                    List<Book2> data = new ArrayList<>();
                    JSONArray items = messageObject.getJSONArray("poems");
                    for (int i = 0; i < items.length(); i++) {
                        data.add(new Book2(items.get(i).toString()));
                    }

                    // The first page supplies both keys, previous then next, and this opens paging
                    // in both directions.
                    callback.onResult(data, /*previous page key*/ CacheCleaner.valueOrNull(messageObject.getString("prev_page_url")), CacheCleaner.valueOrNull(messageObject.getString("next_page_url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An empty result with both keys null stops paging in both directions.
                    callback.onResult(new ArrayList<Book2>(), null, null);
                }

            }

            @Override
            public void onFailure(ApiResponse parsedObject, Call call, String raw) {

            }
        });
        if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) { // if has languages filter conditions
            request.addParam("lang", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
        }
        request.addParam("promotion_place", "top_popular_new");
        request.addParam("order", "desc");
        // Every list starts from this same endpoint. Later pages are reached only through the
        // returned keys.
        request.execute("https://www.poems-app.example/api/get_promotion_poems", null, null);
    }
}
