/*
 * Shows a paged list of poems in three sections: promoted poems, then pro poems, then new poems,
 * with separator rows between them. Reaching the end of the list calls loadNextPage. It fetches
 * promotion pages through ApiRequest until the paginator reports no more, then runs ProPoemsTask,
 * whose result waits in pendingItems until NewPoemsTask loads the first page of new poems. At that
 * point insertSeparators splices the pro block and the separator rows into the list, and later
 * scrolls fetch more new poems by offset. The counters promoCount, proCount and newPoemsOffset and
 * the three raw JSON arrays are shared by the loaders, the separator logic and the click handler,
 * which maps a row to an index in the joined arrays before opening PoemScrollViewV2. resetList
 * runs on view creation and on pull-to-refresh, and it clears all of that state and starts the
 * chain again.
 */
package com.bravilia.android.home.poemsList;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravilia.android.R;
import com.bravilia.android.objects.Book2;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.objects.Paginate;
import com.bravilia.android.poem.PoemScrollViewV2;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.GenreResolver2;
import unnamed.PoemsAdapter2;
import unnamed.ResponseCallback;

/**
 * State is held in fields of the fragment instance, so it outlives a rebuilt view; the loaders,
 * insertSeparators and the click handler all read and write the same counters.
 */
public class PoemsListFragment2 extends Fragment {

    RecyclerView recyclerView;
    PoemsAdapter2 adapter;
    LinearLayoutManager layoutManager;
    /**
     * Rows backing the adapter, separators included; created only when null, and the adapter is
     * built over this same list object.
     */
    ArrayList<BookSummary2> items;
    /**
     * Pro poems parsed by ProPoemsTask, held here until insertSeparators moves them into items
     * after the next new-poems page.
     */
    ArrayList<BookSummary2> pendingItems;
    String serverUrl;
    ProgressBar progressBar;
    /**
     * Size of items before a batch is added, so the insert notification starts where the batch
     * began.
     */
    int previousItemCount;
    String genre;
    SwipeRefreshLayout refreshLayout;
    /**
     * Index of the first row below the usual separator, set by insertSeparators.
     */
    int usualStartPosition;
    /**
     * Number of new poems loaded so far; sent as the "from" offset, and zero means the first
     * new-poems page has not arrived.
     */
    int newPoemsOffset;

    ApiRequest promotionRequest;

    NewPoemsTask newPoemsTask;
    ProPoemsTask proPoemsTask;
    /**
     * Set by loadNextPage and cleared when a load ends, so the scroll listener starts only one
     * chain at a time.
     */
    boolean loading = false;

    /**
     * Rows in the pro block counting its separator; two pro poems give 3.
     */
    int proCount;

    String title = "";

    Paginate paginator = new Paginate();

    /**
     * Promoted rows in items, plus one for their separator once it is inserted; two promoted poems
     * give 3.
     */
    int promoCount = 0;

    /**
     * Set once promotion pages run out; it makes loadNextPage fetch pro poems and makes the next
     * insertSeparators build the pro and usual sections, after which it is cleared.
     */
    boolean needsSeparators = false;

    /**
     * True until the first insertSeparators call, the only call that can add the promotion
     * separator.
     */
    boolean firstPage = true;

    /**
     * Raw poem objects for each section in list order, handed to the detail screen so it can
     * rebuild the same sequence; promotions use Gson, the other two org.json.
     */
    JsonArray promoJsonArray = new JsonArray();
    JSONArray proJsonArray = new JSONArray();
    JSONArray otherJsonArray = new JSONArray();


    /**
     * Set by pull-to-refresh and consumed by the next NewPoemsTask in its onPreExecute.
     */
    boolean forceRefresh = false;
    /**
     * Id of the first poem on the first new-poems page; "0" until one arrives.
     */
    String firstPositionId = "0";

    /**
     * Cancels a running new-poems task before starting another; a task cancelled this way still
     * finishes its request, but AsyncTask then skips its onPostExecute, so only the newest result
     * is added.
     */
    private void loadNewPoems() {
        progressBar.setVisibility(View.VISIBLE);
        if (newPoemsTask != null) {
            newPoemsTask.cancel(false);
        }
        newPoemsTask = new NewPoemsTask();
        newPoemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the pending pro poems and their raw JSON before fetching again, so a repeated chain
     * does not add them twice.
     */
    private void loadProPoems() {
        progressBar.setVisibility(View.VISIBLE);
        pendingItems.clear();
        proJsonArray = new JSONArray();
        if (proPoemsTask != null) {
            proPoemsTask.cancel(false);
        }
        proPoemsTask = new ProPoemsTask();
        proPoemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates the adapter once over items; later calls, such as the one after each new-poems page,
     * do nothing.
     */
    private void setupAdapter() {

        if (adapter == null) {
            adapter = new PoemsAdapter2(
                    items
                    , new PoemsAdapter2.ItemClickListener() {
                @Override
                public void onPoemClick(BookSummary2 book, int position) {

                    Log.e("pro", proJsonArray.length() + "|p");
                    Log.e("popular", otherJsonArray.length() + "|p");
                    Log.e("promo end", promoCount + "|p");
                    Log.e("pro end", proCount + "|p");
                    // Example: two promoted and two pro poems give the rows promo separator 0,
                    // promos 1-2, pro separator 3, pros 4-5, usual separator 6, first new poem 7,
                    // with promoCount 3 and proCount 3. Row 7 loses one for each separator and
                    // becomes 4, the first entry after two promo and two pro entries; row 4
                    // becomes 2, row 1 becomes 0.
                    int c_position = position;
                    Log.e("click position", position + "");
                    // Skip the separator rows that precede the clicked item
                    if (promoCount != 0) {
                        c_position--;
                    }
                    // Promoted rows plus their separator fill 0 to promoCount-1 and the pro
                    // separator sits at promoCount, so only rows past it step back for it.
                    if ((proCount != 0) && (position > promoCount)) {
                        c_position--;
                    }
                    // The usual separator exists only when a promo or pro section does, hence the
                    // inner check; rows past promoCount + proCount lie below it.
                    if (newPoemsOffset != 0) {
                        if (position > (promoCount + proCount)) {
                            if (!((proCount == 0) && (promoCount == 0))) {
                                c_position--;
                            }
                        }
                    }
                    Log.e("click position", c_position + "");
                    // The three raw arrays and the computed index let the detail screen page
                    // through the same sequence the list shows.
                    Intent intent = new Intent(getActivity().getApplicationContext(), PoemScrollViewV2.class);
                    intent.putExtra("type", "newPoems");
                    intent.putExtra("promoPoemsJsonArray", promoJsonArray.toString());
                    Log.e("promoPoemsJsonArray", promoJsonArray.toString() + "|222");
                    intent.putExtra("proPoemsJsonArray", proJsonArray.toString());
                    Log.e("proPoemsJsonArray", proJsonArray.toString() + "|333");
                    intent.putExtra("otherPoemsJsonArray", otherJsonArray.toString());
                    Log.e("otherPoemsJsonArray", otherJsonArray.toString() + "|444");
                    if (newPoemsOffset != 0) {
                        // The first new poem of the first page, also when no separator sits above it.
                        intent.putExtra("firsPositionId", firstPositionId);
                        Log.e("firsPositionId OUT", "." + "|" + firstPositionId);
                    }
                    intent.putExtra("startPosition", c_position);
                    String genreText;
                    // With no genre argument the detail screen is sent "0".
                    if (genre == null) {
                        genreText = "0";
                    } else {
                        genreText = genre;
                    }
                    intent.putExtra("genre", genreText);

                    startActivity(intent);
                }
            }
            );
            recyclerView.setAdapter(adapter);
            adapter.setTitle(title);
        }
    }

    /**
     * Each new view rebuilds the layout manager and listeners and calls resetList, so the list is
     * fetched from the start again even when items survived.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_list_with_reload, container, false);

        recyclerView = view.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        serverUrl = getResources().getString(R.string.server_name);
        progressBar = view.findViewById(R.id.booksListProgressBar);
        if (items == null)
            items = new ArrayList<>();
        pendingItems = new ArrayList<>();
        title = getString(R.string.bookListTabNew);

        // A non-empty argument bundle supplies the genre and replaces the tab title with that
        // genre's name; otherwise genre keeps its value, null on a fresh fragment.
        if (getArguments() != null) {
            if (!getArguments().isEmpty()) {
                genre = getArguments().getString("genre");
                title = getString(GenreResolver2.getGenreNameRes(genre));
            }
        }


        setupAdapter();
        // setupAdapter attaches the adapter only when it creates it, so a new view of this
        // fragment gets the kept adapter, with the same list, here.
        recyclerView.setAdapter(adapter);

        refreshLayout = view.findViewById(R.id.listSwipeRefresh);

        // Pull-to-refresh makes the next new-poems request carry the no_count_plus_one field and
        // reloads every section.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                forceRefresh = true;
                resetList();

            }
        });

        refreshLayout.setColorSchemeResources(
                R.color.charcoal_grey
                ,R.color.dark_sky_blue
                ,R.color.charcoal_grey
                ,R.color.dark_sky_blue);

        resetList();
        // Loads when the last row comes into view: with 10 rows, first visible 6 and 4 visible, 6
        // + 4 >= 10 starts a load; the loading flag blocks repeats while one runs.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (!loading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {

                    loadNextPage();
                }
            }
        });

        return view;
    }

    /**
     * Picks the next fetch: promotion pages while the paginator has more, then the pro poems once,
     * then new-poem pages. Setting loading first stops scroll events from starting a second chain.
     */
    private void loadNextPage() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        if (paginator.isHasMore()) {
            loadPromotionPage();
        } else {
            if (needsSeparators) {
                loadProPoems();
            }
            else {
                loadNewPoems();
            }
        }
    }

    private void loadPromotionPage() {
        Log.e("paginate", paginator.toString());
        // Captures the paginator in use at send time; resetList swaps in a new one, so replies to
        // an older request fail the identity checks below and are dropped.
        final Paginate requestPaginator = paginator;

        promotionRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse apiResponse, Call call, String msg) {
                if (requestPaginator != paginator) {
                    return;
                }
                try {
                    Log.e("response", msg);
                    // Cleared before parsing, so a reply that fails to parse still lets the next
                    // scroll try again.
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject1 = parser.parse(msg).getAsJsonObject();

                    jsonObject1 = jsonObject1.getAsJsonObject("data");
                    // readJson updates the paginator from the data object, so isHasMore and
                    // getNextPage reflect this reply.
                    paginator.readJson(jsonObject1);
                    Log.e("paginate", paginator.toString());

                    JsonArray jsonArray = jsonObject1.getAsJsonArray("poems");

                    previousItemCount = items.size();

                    // Each promoted poem adds to promoCount and goes both into the raw array for
                    // the detail screen and into items.
                    for (int i = 0; i < jsonArray.size(); ++i) {

                        Log.e("dasdas", "id " + i + jsonArray.get(i).getAsJsonObject().toString());
                        promoCount++;
                        promoJsonArray.add(jsonArray.get(i).getAsJsonObject());
                        items.add(new BookSummary2(new Book2(jsonArray.get(i).getAsJsonObject())));
                    }

                    // On the first page this may put the promotion separator at index 0; the
                    // notification count below includes it.
                    insertSeparators();

                    adapter.notifyItemRangeInserted(previousItemCount, items.size() - previousItemCount);

                    // After the last promotion page the pro-then-new chain starts at once instead
                    // of waiting for a scroll.
                    if (!paginator.isHasMore()) {
                        needsSeparators = true;
                        loadNextPage();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiResponse apiResponse, Call call, String msg) {
                // Stale errors are ignored like stale successes; a current one clears the spinners
                // and the flag so a scroll can retry.
                if (requestPaginator != paginator) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                loading = false;
            }
        });
        // Content languages from settings are sent only when the stored value is not empty.
        if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
            promotionRequest.addParam("lang",GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
        }
        // With a genre, the request is filtered by it and asks for the "top_in_genres" placement;
        // otherwise it asks for "top_popular_new".
        if(genre != null) {
            promotionRequest.addParam("genre", genre);
            promotionRequest.addParam("promotion_place", "top_in_genres");
        } else {
            promotionRequest.addParam("promotion_place", "top_popular_new");
        }
        promotionRequest.addParam("order", "desc");
        // The page number is read from the paginator when the request is sent.
        promotionRequest.send("https://www.poems-service.example/api/get_promotion_poems?page=" + paginator.getNextPage(), progressBar, getActivity());

    }



    /**
     * Fetches the pro poems once per chain and parses them into pendingItems and proJsonArray,
     * then always starts NewPoemsTask, so the pro block appears only together with the next
     * new-poems page.
     */
    private class ProPoemsTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... voids) {
            // When the fragment is detached the reply is empty; onPostExecute then fails to parse
            // it and goes straight on to new poems.
            Context context = getActivity();
            if (context == null)
                return "";


            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // Logged-in users also send their stored id.
            if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                builder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                builder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }
            if(genre != null) {
                builder.addFormDataPart("genre", genre);
            }

            // The later post call replaces the empty body given to method, so the multipart form
            // is what is sent.
            Request request = new Request.Builder()
                    .url("https://www.poems-service.example/api/get_new_poems_list_pro")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build()).build();
            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();

                // A status other than 200, a missing body or an IOException all end as an empty
                // string, and the body is closed on each path that has one.
                if (response.code() != 200) {

                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                } else {

                    if (response.body() != null) {

                        String str = response.body().string();

                        response.body().close();

                        return str;
                    } else {
                        return "";
                    }
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            return "";
        }



        @Override
        protected void onPostExecute(String response) {
            Log.e("pro поемы доп.", response);
            try {
                // JSONArray throws on an empty or non-array reply; the catch keeps any poems
                // parsed before the failure, and the chain still moves on.
                JSONArray jsonArray = new JSONArray(response);
                BookSummary2 book;
                for (int i = 0; i < jsonArray.length(); i++) {
                    proJsonArray.put(jsonArray.getJSONObject(i));
                    book = new BookSummary2();

                    // getString throws when a key is missing, which ends the loop at that entry.
                    book.setId(jsonArray.getJSONObject(i).getString("id"));
                    book.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    book.setViews(jsonArray.getJSONObject(i).getString("views"));
                    book.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    book.setText(jsonArray.getJSONObject(i).getString("text"));

                    book.setSlug(jsonArray.getJSONObject(i).getString("status"));

                    book.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                    // The genres string is kept in the cover-thumb slot and split into genre names
                    // further down.
                    book.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                    book.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    book.setSortOrder(jsonArray.getJSONObject(i).getString("updated_at"));
                    book.setUpdatedAt(jsonArray.getJSONObject(i).getString("date_publish"));
                    book.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    book.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));
                    book.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    book.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                    book.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    book.setCommentsCount(jsonArray.getJSONObject(i).getString("comments"));
                    book.setLiked(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    book.setBookmarked(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));

                    // Display name: trimmed first and last name joined by a space, skipping the
                    // literal "null"; "Ann" with "null" gives "Ann ", "null" with "Lee" gives
                    // "Lee", and two "null" values fall back to the username.
                    String fucKingLastName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        fucKingLastName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        fucKingLastName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (fucKingLastName.equals(" ") || fucKingLastName.isEmpty()) {
                        fucKingLastName = jsonArray.getJSONObject(i).getString("username");
                    }
                    book.setUserLastName(fucKingLastName);

                    String coverUrl = book.getCoverUrl();

                    // The literal "null", an empty string or a single space means no cover;
                    // otherwise the file name becomes a path under the author's folder, so user 12
                    // with "a.jpg" gives serverUrl + "uploads/user_12/covers/a.jpg".
                    if (coverUrl.equals("null") || coverUrl.isEmpty() || coverUrl.equals(" ")) {
                        book.setCoverUrl("");
                    } else {
                        book.setCoverUrl(serverUrl + "uploads/user_" + book.getUserId() + "/covers/" + coverUrl);
                    }


                    String avatarUrl = book.getUserAvatar();
                    // Avatars follow the same rule under the author's avatar folder.
                    if (avatarUrl.equals("null") || avatarUrl.isEmpty() || avatarUrl.equals(" ")) {
                        book.setUserAvatar("");
                    } else {
                        book.setUserAvatar(serverUrl + "uploads/user_" + book.getUserId() + "/avatar/" + avatarUrl);
                    }


                    //genre_names
                    String[] genreKeys = book.getCoverThumb().split(";");
                    // Names come from the second split element onward; for "x;y;z" the result is
                    // the names of y and z joined by ", ", and a value with no ';' leaves the
                    // genre names unset.
                    for (int i2 = 1; i2 < genreKeys.length; i2++) {
                        if (i2 == 1) {
                            book.setGenreNames(getResources().getString(GenreResolver2.getGenreNameRes(genreKeys[i2])));
                        } else {
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(GenreResolver2.getGenreNameRes(genreKeys[i2])));
                        }
                    }

                    pendingItems.add(book);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs whether parsing worked or not, so the chain always goes on to the new-poems
            // page that inserts the pro block.
            loadNewPoems();
        }
    }

    /**
     * Fetches the next page of new poems from newPoemsOffset and appends it; the first run after
     * the promotion pages also causes the pro block and the separators to be inserted.
     */
    private class NewPoemsTask extends AsyncTask<Void, Void, String> {

        private boolean sendNoPlusOne;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread at execute time, so one refresh marks exactly
            // one request.
            sendNoPlusOne = forceRefresh;
            forceRefresh = false;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Context context = getActivity();
            if (context == null)
                return "";


            // "from" is the number of new poems already loaded, so each page continues where the
            // last one ended.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).addFormDataPart("from", String.valueOf(newPoemsOffset));
            if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                builder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                builder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }
            if(genre != null) {
                builder.addFormDataPart("genre", genre);
            }
            // After a refresh the request carries no_count_plus_one; otherwise pages after the
            // first send the id saved from the first page.
            if(sendNoPlusOne) {
                builder.addFormDataPart("no_count_plus_one", "no_plus_one");
            } else if(newPoemsOffset > 0) {
                builder.addFormDataPart("firs_position_id", firstPositionId);
            }

            Request request = new Request.Builder()
                    .url("https://www.poems-service.example/api/get_new_poems_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build()).build();
            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() != 200) {

                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                } else {

                    if (response.body() != null) {

                        String str = response.body().string();

                        response.body().close();

                        return str;
                    } else {
                        return "";
                    }
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {

            // Spinners are hidden before parsing, so every outcome below leaves them off.
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);

            // An empty reply, from an error status, a failed call or a detached fragment, just
            // lets paging resume.
            if(response.isEmpty()) {
                loading = false;
                return;
            }

            Log.e("new поемы доп.", response);

            previousItemCount = items.size();
            try {
                JSONArray jsonArray = new JSONArray(response);
                BookSummary2 book;


                for (int i = 0; i < jsonArray.length(); i++) {
                    otherJsonArray.put(jsonArray.getJSONObject(i));
                    book = new BookSummary2();

                    book.setId(jsonArray.getJSONObject(i).getString("id"));
                    book.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    book.setViews(jsonArray.getJSONObject(i).getString("views"));
                    book.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    book.setText(jsonArray.getJSONObject(i).getString("text"));

                    book.setSlug(jsonArray.getJSONObject(i).getString("status"));

                    book.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                    book.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                    book.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    book.setSortOrder(jsonArray.getJSONObject(i).getString("updated_at"));
                    book.setUpdatedAt(jsonArray.getJSONObject(i).getString("date_publish"));
                    book.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    book.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));
                    book.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    book.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                    book.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    book.setCommentsCount(jsonArray.getJSONObject(i).getString("comments"));
                    book.setLiked(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    book.setBookmarked(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));

                    String fucKingLastName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        fucKingLastName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        fucKingLastName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (fucKingLastName.equals(" ") || fucKingLastName.isEmpty()) {
                        fucKingLastName = jsonArray.getJSONObject(i).getString("username");
                    }
                    book.setUserLastName(fucKingLastName);

                    String coverUrl = book.getCoverUrl();

                    if (coverUrl.equals("null") || coverUrl.isEmpty() || coverUrl.equals(" ")) {
                        book.setCoverUrl("");
                    } else {
                        book.setCoverUrl(serverUrl + "uploads/user_" + book.getUserId() + "/covers/" + coverUrl);
                    }


                    String avatarUrl = book.getUserAvatar();
                    if (avatarUrl.equals("null") || avatarUrl.isEmpty() || avatarUrl.equals(" ")) {
                        book.setUserAvatar("");
                    } else {
                        book.setUserAvatar(serverUrl + "uploads/user_" + book.getUserId() + "/avatar/" + avatarUrl);
                    }


                    //genre_names
                    String[] genreKeys = book.getCoverThumb().split(";");
                    for (int ig = 1; ig < genreKeys.length; ig++) {
                        if (ig == 1) {
                            book.setGenreNames(getResources().getString(GenreResolver2.getGenreNameRes(genreKeys[ig])));
                        } else {
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(GenreResolver2.getGenreNameRes(genreKeys[ig])));
                        }
                    }

                    // Only the first poem of the first page, while the offset is still 0, sets
                    // firstPositionId; later pages keep it.
                    if (i == 0) {
                        if(newPoemsOffset == 0) {
                            firstPositionId = book.getId();
                        }
                    }

                    items.add(book);
                    // Each added poem moves the offset sent with the next request forward.
                    newPoemsOffset++;
                }


                // On the first page after the promotions this splices in the pro block and the
                // usual separator; on later pages it adds nothing.
                insertSeparators();

                // Makes sure an adapter exists; it is normally already there from onCreateView.
                setupAdapter();

                // The count covers the new poems plus any pro and separator rows inserted in this
                // pass.
                adapter.notifyItemRangeInserted(previousItemCount, (items.size() - previousItemCount));

                loading = false;


            } catch (Exception e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no poems are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (items.size() > previousItemCount) {
                    insertSeparators();
                    adapter.notifyItemRangeInserted(previousItemCount, items.size() - previousItemCount);
                    loading = false;
                }
            }

        }
    }
    /**
     * Cancelling stops finished tasks from running onPostExecute against the destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (newPoemsTask != null) {
            newPoemsTask.cancel(false);
        }

        if (proPoemsTask != null) {
            proPoemsTask.cancel(false);
        }

    }

    /**
     * Notifies removal using the old size before clearing, then resets every counter, the raw
     * arrays and the paginator; the new paginator makes any promotion reply still in flight stale,
     * cancelled tasks drop their results, and loadNextPage starts the chain again.
     */
    private void resetList() {
        if (adapter != null) {
            adapter.notifyItemRangeRemoved(0,   items.size());
        }
        promoJsonArray = new JsonArray();
         proJsonArray = new JSONArray();
      otherJsonArray = new JSONArray();
        items.clear();
        pendingItems.clear();
        usualStartPosition = 0;
        promoCount = 0;
        newPoemsOffset = 0;
        needsSeparators = false;
        firstPage = true;
        proCount = 0;

        paginator = new Paginate();

        if (newPoemsTask != null) {
            newPoemsTask.cancel(false);
        }
        if (proPoemsTask != null) {
            proPoemsTask.cancel(false);
        }

        loadNextPage();
    }

    // Adds the promotion, pro and usual section separators and moves the pending pro poems into the list
    private void insertSeparators() {


        // Runs after every batch. Promoted rows and their separator fill 0 to promoCount-1, so the
        // pro block goes at promoCount and the usual separator right after it.
        if (firstPage) {
            if(promoCount != 0) {
                BookSummary2 spaserator = new BookSummary2();
                spaserator.setStatus("TYPES_LIST_ADAPTER_PROMOTION_SEPARATOR");
                // Index 0 puts the separator above the promoted rows already in items, and
                // promoCount then counts it too.
                items.add(0, spaserator);
                promoCount += 1;
            }
            firstPage = false;
        }

        if (needsSeparators) {

            if (pendingItems.size() != 0) {
                //add pro
                BookSummary2 spaserator;

                // Inserting each pending poem at the same index in reverse order keeps the
                // original order: pending A, B go in as B and then A in front of it, giving A, B.
                for (int i = 0; i < pendingItems.size(); i++) {
                    items.add(promoCount, pendingItems.get(pendingItems.size()-i-1));
                    proCount++;
                }
                spaserator = new BookSummary2();
                spaserator.setStatus("TYPES_LIST_ADAPTER_PRO_SEPARATOR");
                // Inserted at the same index last, the separator lands above the pro poems.
                items.add(promoCount, spaserator);
                proCount++;
            }

            // A usual separator is added only when a section sits above the new poems; with 3
            // promo rows and 3 pro rows it goes at index 6.
            if ((proCount != 0) || promoCount != 0) {
                BookSummary2 spaserator = new BookSummary2();
                spaserator.setStatus("TYPES_LIST_ADAPTER_USUAL_SEPARATOR");
                items.add(promoCount + proCount, spaserator);
            }
            // 7 in that example.
            usualStartPosition = promoCount + proCount + 1;

            // Cleared so later pages only append.
            needsSeparators = false;
        }
    }


}
