/*
 * Pages blog search results for the Paging library. loadInitial sends the query to a fixed search
 * endpoint, and loadAfter and loadBefore request the page URL passed in as the key. Each reply's
 * "blogs.data" array becomes BookDetail items. Its "next_page_url" and "prev_page_url", passed
 * through CacheCleaner.valueOrNull, become the neighbouring page keys. Only loadInitial reports
 * status (LOADING, then DONE or ERROR) to the listener.
 */
package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.search.ui.SearchViewModel;
import com.bravilia.android.support.CacheCleaner;

public class SearchBlogDataSource extends PageKeyedDataSource<String, BookDetail> {
    /**
     * Replaced by the constructor; each load reads it when it builds its request.
     */
    private String query = "";
    private SearchViewModel.SearchCallback listener = null;


    public SearchBlogDataSource(String query, SearchViewModel.SearchCallback listener){
        this.query = query;
        this.listener = listener;
    }

    public String getQuery() {
        return query;
    }
    /**
     * Affects only loads started after the call, since each request copies the field when it is
     * built.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Sends the same status to both listener methods; with no listener nothing is reported.
     */
    public void notifyStatus(LoadState status, int size){
        if(listener != null) {
            listener.onItemUpdated(status, size);
            listener.onItemsUpdated(status);
        }

    }

    @Override
    public void loadAfter(@NonNull LoadParams<String> params, @NonNull LoadCallback<String, BookDetail> callback) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse response, Call call, String data) {
                try {
                    List<BookDetail> bookList = new ArrayList<>();
                    // getJSONObject, getJSONArray and getString throw JSONException when a key is
                    // missing, which skips callback.onResult for this page.
                    JSONArray bookArray = jsonObject.getJSONObject("blogs").getJSONArray("data");

                    for (int i = 0; i < bookArray.length(); i++){
                        // Each array element is turned back into a JSON string, and BookDetail is
                        // built from that text.
                        BookDetail book = new BookDetail(bookArray.get(i).toString());
                        bookList.add(book);
                    }

                    // The next_page_url value becomes the key passed to the following loadAfter; a
                    // null key tells the Paging library no further page exists.
                    callback.onResult(bookList, CacheCleaner.valueOrNull(jsonObject.getJSONObject("blogs").getString("next_page_url")));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String body) {

            }
        });
        // Each page request repeats the search parameter, so every page belongs to the same query.
        request.addParam("search", query);

        // params.key is a page URL taken from an earlier reply, not a page number.
        request.execute(params.key, null, null);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull LoadCallback<String, BookDetail> callback) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse response, Call call, String data) {
                try {
                    List<BookDetail> bookList = new ArrayList<>();
                    JSONArray bookArray = jsonObject.getJSONObject("blogs").getJSONArray("data");

                    for (int i = 0; i < bookArray.length(); i++){
                        BookDetail book = new BookDetail(bookArray.get(i).toString());
                        bookList.add(book);
                    }

                    // prev_page_url becomes the key for the next loadBefore in the backward
                    // direction.
                    callback.onResult(bookList, CacheCleaner.valueOrNull(jsonObject.getJSONObject("blogs").getString("prev_page_url")));




                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String body) {

            }
        });
        request.addParam("search", query);

        request.execute(params.key, null, null);

    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull LoadInitialCallback<String, BookDetail> callback) {
        // Reported before the request is sent, with size 0 since nothing has loaded yet.
        notifyStatus(LoadState.LOADING, 0);
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse response, Call call, String data) {
                List<BookDetail> bookList = new ArrayList<>();

                try {

                    Log.e("dasdasd", data);
                    JSONArray bookArray = jsonObject.getJSONObject("blogs").getJSONArray("data");

                    for (int i = 0; i < bookArray.length(); i++){
                        BookDetail book = new BookDetail(bookArray.get(i).toString());
                        bookList.add(book);
                    }
                    // The initial page hands both keys to the Paging library, which enables
                    // scrolling in both directions.
                    callback.onResult(bookList, CacheCleaner.valueOrNull(jsonObject.getJSONObject("blogs").getString("prev_page_url")), CacheCleaner.valueOrNull(jsonObject.getJSONObject("blogs").getString("next_page_url")));



                } catch (JSONException e) {
                    e.printStackTrace();
                    // Returning here keeps DONE from following the ERROR report.
                    notifyStatus(LoadState.ERROR, 0);
                    return;
                }

                // Runs only after a successful parse, reporting DONE with the number of books parsed.
                notifyStatus(LoadState.DONE, bookList.size());

            }

            @Override
            public void onFailure(ApiResponse response, Call call, String body) {
                // A failed request reports ERROR with size 0, like a parse failure.
                notifyStatus(LoadState.ERROR, 0);

            }
        });
        request.addParam("search", query);

        request.execute("https://www.app-backend.example/api/blogs/search", null, null);

    }
}
