/*
 * Pages through the users tied to one author for an Android Paging list, with each page keyed by
 * its request address. loadInitial asks for the first page at an address built from authorId. Each
 * parsed response supplies the prev and next page addresses, which later loadBefore and loadAfter
 * calls fetch as they are. All three loads read the same JSON shape, a "users" object holding a
 * "data" array, and report progress to the repository through updateState.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.support.CacheCleaner;

/**
 * Keys are page addresses; a null key handed to a callback ends paging in that direction.
 */
public class AuthorUsersDataSource extends PageKeyedDataSource<String, UserProfile2> {

    /**
     * Stays null when the one-argument constructor is used, so state changes are dropped until
     * setRepository is called.
     */
    private UserRepository repository;

    private String authorId="";

    /**
     * Leaves repository null, so LOADING, DONE and ERROR reach no listener unless setRepository
     * follows.
     */
    public AuthorUsersDataSource(String authorId) {
        this.authorId =authorId;
    }

    public AuthorUsersDataSource(UserRepository repository,String id) {
        this.repository = repository;
        this.authorId = id;
    }

    public UserRepository getRepository() {
        return repository;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setRepository(UserRepository repository) {
        this.repository = repository;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    /**
     * Without a repository the state is simply dropped rather than raising an error.
     */
    public void updateState(LoadState loadState) {
        if (getRepository() != null) {
            getRepository().onStateChanged(loadState);
        }
    }

    @Override
    public void loadAfter(@NonNull LoadParams<String> params, @NonNull LoadCallback<String, UserProfile2> callback) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call c, String body) {
                try {
                    List<UserProfile2> items = new ArrayList<>();
                    // A response lacking the users object or its data array throws JSONException,
                    // which the catch below turns into ERROR.
                    JSONArray jsonDocuments = result.getJSONObject("users").getJSONArray("data");
                    for (int i = 0; i < jsonDocuments.length(); i++) {
                        // Each array element is turned back into JSON text and parsed by
                        // UserProfile2, so items keep the server's order.
                        UserProfile2 document = new UserProfile2(jsonDocuments.get(i).toString());
                        items.add(document);
                    }
                    // next_page_url, passed through CacheCleaner.valueOrNull, becomes the key of the
                    // next loadAfter.
                    callback.onResult(items, CacheCleaner.valueOrNull(result.getJSONObject("users").getString("next_page_url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateState(LoadState.ERROR);
                }
            }

            // Errors on later pages are reported as ERROR; only loadInitial reports LOADING and DONE.
            @Override
            public void onError(ApiResponse result, Call c, String body) {
                updateState(LoadState.ERROR);
            }
        });
        // params.key is the next_page_url of the page before, used as the full request address.
        request.execute(params.key,null,null);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull LoadCallback<String, UserProfile2> callback) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call c, String body) {
                try {
                    List<UserProfile2> items = new ArrayList<>();
                    JSONArray jsonDocuments = result.getJSONObject("users").getJSONArray("data");
                    for (int i = 0; i < jsonDocuments.length(); i++) {
                        UserProfile2 document = new UserProfile2(jsonDocuments.get(i).toString());
                        items.add(document);
                    }
                    // For backward paging, prev_page_url becomes the key, so scrolling back
                    // follows those links until the key handed here is null.
                    callback.onResult(items, CacheCleaner.valueOrNull(result.getJSONObject("users").getString("prev_page_url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateState(LoadState.ERROR);
                }
            }

            @Override
            public void onError(ApiResponse result, Call c, String body) {
                updateState(LoadState.ERROR);
            }
        });
        request.execute(params.key,null,null);
    }

    /**
     * Runs once per data source and supplies both the before and after keys for the first page.
     */
    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull LoadInitialCallback<String, UserProfile2> callback) {
        // Only the initial load moves the state through LOADING and DONE; every load may report ERROR.
        updateState(LoadState.LOADING);
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call c, String body) {
                try {
                    List<UserProfile2> items = new ArrayList<>();
                    JSONArray jsonDocuments = result.getJSONObject("users").getJSONArray("data");
                    for (int i = 0; i < jsonDocuments.length(); i++) {
                        UserProfile2 document = new UserProfile2(jsonDocuments.get(i).toString());
                        items.add(document);
                    }
                    // Both neighbour keys come from the same users object, so an empty data array
                    // still yields keys to page on.
                    callback.onResult(items, CacheCleaner.valueOrNull(result.getJSONObject("users").getString("prev_page_url")), CacheCleaner.valueOrNull(result.getJSONObject("users").getString("next_page_url")));
                    // DONE is reported only after a successful parse.
                    updateState(LoadState.DONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateState(LoadState.ERROR);
                }
            }

            @Override
            public void onError(ApiResponse result, Call c, String body) {
                updateState(LoadState.ERROR);
            }
        });
        // The first page address ends in authorId; with the default empty authorId it ends at the
        // authors path itself.
        request.execute("https://www.storyhub.example/api/users/authors/"+authorId,null,null);
    }
}
