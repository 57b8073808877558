/*
 * Adapts the paged JSON API to the Paging library. loadInitial, loadBefore and loadAfter each send
 * one request through request(). request() turns the page's data array into items with the
 * supplied Parser, then gives them and the page object to a per-call PageHandler, which fills the
 * Paging callback. notifyState sends LOADING before the initial request, then DONE or ERROR when
 * that request ends.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.bravilia.android.search.ui.SearchViewModel;
import com.bravilia.android.support.CacheCleaner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages a list from the API, as SearchBlogDataSource does for blogs: each reply holds the items
 * under key.data and the neighbour page URLs under key.prev_page_url and key.next_page_url, which
 * are the page keys. A non-null query is sent as "search". Only the initial load reports its
 * state, to the listener and to the repository when they are set.
 */
public class PagedApiSource<T> extends PageKeyedDataSource<String, T> {

    /**
     * Turns the JSON text of one element of the data array into an item. request() calls it once
     * per element, in array order.
     */
    public interface Parser<T> {
        T parse(String json);
    }

    /**
     * Lets each load method pick which neighbour URL it passes on. Any JSONException it throws is
     * treated by request() as a failed request.
     */
    private interface PageHandler<T> {
        void onPage(List<T> items, JSONObject page) throws JSONException;
    }

    private final String url;
    private final String key;
    private final String query;
    private final Parser<T> parser;
    private final SearchViewModel.SearchCallback listener;
    private final UserRepository repository;

    public PagedApiSource(String url, String key, String query, Parser<T> parser,
                          SearchViewModel.SearchCallback listener, UserRepository repository) {
        this.url = url;
        this.key = key;
        this.query = query;
        this.parser = parser;
        this.listener = listener;
        this.repository = repository;
    }

    /**
     * The listener gets two calls for each state. size is the first page's item count on DONE and
     * 0 on LOADING and ERROR; for example, a first page of 15 items sends DONE with 15.
     */
    private void notifyState(LoadState state, int size) {
        if (listener != null) {
            listener.onItemUpdated(state, size);
            listener.onItemsUpdated(state);
        }
        if (repository != null) {
            repository.onStateChanged(state);
        }
    }

    /**
     * When a query is set, every page request carries it, including loadBefore and loadAfter, so
     * all pages share the first page's filter.
     */
    private void request(String pageUrl, final boolean initial, final PageHandler<T> handler) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json, ApiResponse response, Call call, String body) {
                List<T> items = new ArrayList<>();
                try {
                    JSONObject page = json.getJSONObject(key);
                    JSONArray data = page.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        items.add(parser.parse(data.get(i).toString()));
                    }
                    // A missing key object, a missing data array, or a missing prev_page_url or
                    // next_page_url all throw inside this try block and take the failure path.
                    handler.onPage(items, page);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The early return keeps DONE from following ERROR. For a non-initial page,
                    // onFailure does nothing, so that page's callback gets no onResult call.
                    onFailure(response, call, body);
                    return;
                }
                // DONE is sent only after handler.onPage has passed the items to the Paging
                // callback.
                if (initial) {
                    notifyState(LoadState.DONE, items.size());
                }
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String body) {
                if (initial) {
                    notifyState(LoadState.ERROR, 0);
                }
            }
        });
        if (query != null) {
            request.addParam("search", query);
        }
        request.execute(pageUrl, null, null);
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, T> callback) {
        // This is sent before the request so listeners see LOADING ahead of any DONE or ERROR.
        // params, including its requested size, is not read, so the server sets the page size.
        notifyState(LoadState.LOADING, 0);
        request(url, true, (items, page) -> callback.onResult(items,
                CacheCleaner.valueOrNull(page.getString("prev_page_url")), CacheCleaner.valueOrNull(page.getString("next_page_url"))));
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, T> callback) {
        // params.key is a prev_page_url taken from an earlier reply. This reply's own
        // prev_page_url becomes the key for the page before it.
        request(params.key, false, (items, page) -> callback.onResult(items, CacheCleaner.valueOrNull(page.getString("prev_page_url"))));
    }

    @Override
    public void loadAfter(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, T> callback) {
        // Works like loadBefore but going forward: this reply's next_page_url becomes the key for
        // the following page.
        request(params.key, false, (items, page) -> callback.onResult(items, CacheCleaner.valueOrNull(page.getString("next_page_url"))));
    }
}
