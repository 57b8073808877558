/*
 * Loads promoted books in pages for the Paging library, keyed by page URL strings. loadInitial
 * requests a fixed endpoint, while loadAfter and loadBefore request the URL that an earlier
 * response gave as next_page_url or prev_page_url, after passing it through UrlUtils.cleanUrl. All
 * three add the same query parameters: an optional lang from the languages_content setting, plus
 * promotion_place and order. Each parses the "books" array into BookSummary objects, one per
 * element's JSON text. On an API error or a JSON parse failure, these handlers do not call the
 * paging callback for that load.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.bravilia.android.objects.BookSummary;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionBooksDataSource extends PageKeyedDataSource<String, BookSummary> {
    @Override
    public void loadAfter(@NonNull LoadParams<String> params, @NonNull LoadCallback<String, BookSummary> callback) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, ApiResponse apiResponse, Call call, String responseBody) {
                try {
                    List<BookSummary> favoriteBookSummary = new ArrayList<>();
                    // getJSONArray throws JSONException when "books" is absent, which ends this
                    // load without a result.
                    JSONArray books = response.getJSONArray("books");
                    for (int i = 0; i < books.length(); i++) {
                        // Each element's toString yields its JSON text, which is the form the
                        // BookSummary constructor receives.
                        favoriteBookSummary.add(new BookSummary(books.get(i).toString()));
                    }
                    // The key handed back here becomes the request URL of the next loadAfter call.
                    callback.onResult(favoriteBookSummary,UrlUtils.cleanUrl(response.getString("next_page_url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

            @Override
            public void onError(ApiResponse apiResponse, Call call, String responseBody) {

            }
        });
        // lang is added only when the setting is non-empty. A missing setting reads as "" and is
        // skipped.
        if(!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content","").equals("")) {
            request.addParam("lang",GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content",""));

        }
        // Later pages send top_in_genres in descending order, matching the first page.
        request.addParam("promotion_place","top_in_genres");
        request.addParam("order","desc");
        // params.key is the page URL taken from an earlier response, used directly as the request
        // address.
        request.get(params.key, null, null);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull LoadCallback<String, BookSummary> callback) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, ApiResponse apiResponse, Call call, String responseBody) {
                try {
                    List<BookSummary> favoriteBookSummary = new ArrayList<>();
                    JSONArray books = response.getJSONArray("books");
                    for (int i = 0; i < books.length(); i++) {
                        favoriteBookSummary.add(new BookSummary(books.get(i).toString()));
                    }
                    // Backward paging keys only on prev_page_url, and the returned key feeds the
                    // next loadBefore.
                    callback.onResult(favoriteBookSummary,UrlUtils.cleanUrl(response.getString("prev_page_url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

            @Override
            public void onError(ApiResponse apiResponse, Call call, String responseBody) {

            }
        });
        if(!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content","").equals("")) {
            request.addParam("lang",GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content",""));

        }
        // These are the same parameters as the other two loads, so that every page comes from the
        // same listing.
        request.addParam("promotion_place","top_in_genres");
        request.addParam("order","desc");
        request.get(params.key, null, null);
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull LoadInitialCallback<String, BookSummary> callback) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, ApiResponse apiResponse, Call call, String responseBody) {
                try {
                    // Logs the raw body and the parsed object at error level before parsing.
                    Log.e("dasdasd",responseBody);
                    Log.e("dasdasd",response.toString());
                    List<BookSummary> favoriteBookSummary = new ArrayList<>();
                    JSONArray books = response.getJSONArray("books");
                    for (int i = 0; i < books.length(); i++) {
                        favoriteBookSummary.add(new BookSummary(books.get(i).toString()));
                    }
                    // The initial load supplies both keys, which opens paging in both directions
                    // from the first page.
                    callback.onResult(favoriteBookSummary, UrlUtils.cleanUrl(response.getString("prev_page_url")) , UrlUtils.cleanUrl(response.getString("next_page_url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

            @Override
            public void onError(ApiResponse apiResponse, Call call, String responseBody) {

            }
        });
        if(!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content","").equals("")) {
            request.addParam("lang",GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content",""));

        }
        request.addParam("promotion_place","top_in_genres");
        request.addParam("order","desc");
        // Only the first page uses this fixed endpoint. Later pages follow the URLs that the
        // server returns.
        request.get("https://www.bookapp.example/api/get_promotion_books", null, null);
    }
}
