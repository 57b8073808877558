/*
 * Builds a paged, pull-to-refresh list of poems in three stages. Promoted poems come first,
 * fetched page by page through ApiRequest. Next comes one request for the pro list, then popular
 * poems fetched by offset with OkHttp inside AsyncTasks. loadNextPage picks the stage: the scroll
 * listener calls it near the end of the list, the last promotion page calls it to move on, and the
 * pro stage hands straight to the popular request. All stages fill one poems list shared with the
 * adapter, and insertSeparators splices in the pro rows and section separators. A click maps the
 * row to a separator-free index and opens PoemScrollViewV2 with each section's raw JSON.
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

public class PoemsListFragment3 extends Fragment {

    /**
     * Index where popular rows begin once insertSeparators has placed the usual separator, e.g. 8
     * when promoCount is 4 and proCount is 3; resetList sets it back to 0.
     */
    int usualStart;
    /**
     * Size of poems before the current page was appended; the range announced to the adapter runs
     * from here to the new size.
     */
    int insertStart;

    /**
     * True from loadNextPage until the current page has been handled; while set, the scroll
     * listener asks for nothing more.
     */
    boolean loading = false;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    PoemsAdapter2 adapter;

    /**
     * The adapter is built once on this exact list, so it must be cleared and filled in place and
     * never reassigned, or the adapter would keep showing the old list.
     */
    ArrayList<BookSummary2> poems;
    /**
     * Parsed pro poems held aside until insertSeparators splices them into poems.
     */
    ArrayList<BookSummary2> proPoems;

    String title = "";
    String serverName;
    ProgressBar progressBar;
    /**
     * Promotion paging state; its isHasMore decides whether loadNextPage asks for another
     * promotion page.
     */
    Paginate pagination = new Paginate();
    /**
     * Rows at the top that come from promotion pages, including the promotion separator once it
     * has been inserted.
     */
    int promoCount = 0;

    /**
     * Set after the last promotion page. It makes loadNextPage run the pro step, and it makes the
     * next insertSeparators splice in the pro rows and the usual separator, which then clears it.
     */
    boolean pendingSections = false;
    /**
     * Lets the promotion separator be considered only once per reset, on the first call to
     * insertSeparators.
     */
    boolean promoSeparatorPending = true;
    /**
     * Raw entries of each section in arrival order, passed as strings to the next screen on a
     * click.
     */
    JsonArray promoJson = new JsonArray();
    JSONArray proJson = new JSONArray();
    JSONArray popularJson = new JSONArray();
    PopularPoemsTask popularTask;
    ApiRequest paginator;

    /**
     * Count of popular poems parsed so far, sent as "from" so the next request continues after
     * them; 0 means no popular row exists yet.
     */
    int popularOffset;
    /**
     * Rows in the pro section including its separator, e.g. 3 for two pro poems.
     */
    int proCount;

    String genre;

    SwipeRefreshLayout swipeRefresh;
    boolean refreshing = false;
    /**
     * Id of the first entry of the first popular page.
     */
    String firstPoemId = "0";
    ProPoemsTask proTask;
    /**
     * Incremented by resetList; promotion callbacks compare it with the value they captured and
     * drop replies that belong to a list from before a reset.
     */
    int listGeneration = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_books_list_with_reload, container, false);


        recyclerView = rootView.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        recyclerView.setLayoutManager(layoutManager);

        serverName = getResources().getString(R.string.server_name);

        progressBar = rootView.findViewById(R.id.booksListProgressBar);

        // Created only once per fragment instance, so a recreated view and the kept adapter keep
        // sharing the same list.
        if (poems == null)
            poems = new ArrayList<>();
        proPoems = new ArrayList<>();

        title = getString(R.string.bookListTabPopular);

        // A genre argument sets the filter that all three requests send, and replaces the default
        // tab title with the genre's name.
        if (getArguments() != null && !getArguments().isEmpty()) {
            this.genre = getArguments().getString("genre");
            title = getString(GenreResolver2.resourceFor(this.genre));

        }

        setupAdapter();
        // setupAdapter attaches the adapter only when it creates it, so a new view of this
        // fragment gets the kept adapter, with the same list, here.
        recyclerView.setAdapter(adapter);

        swipeRefresh = rootView.findViewById(R.id.listSwipeRefresh);

        // A pull gesture restarts the whole list from the promotion stage through resetList.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                resetList();
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue,
                R.color.charcoal_grey, R.color.dark_sky_blue);
        // Starts the first load each time a view is created; resetList also clears whatever a
        // previous view had loaded.
        resetList();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // Example: 5 visible rows starting at position 15 of 20 gives 20 >= 20, so the
                // next page is requested once the last row comes into view.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                // Scroll events arrive many times per gesture; the loading guard keeps them from
                // starting overlapping requests for the same page.
                if (!loading) {
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        loadNextPage();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(false) lets doInBackground finish, but AsyncTask then skips onPostExecute, so no
        // parsing touches the views after destroy.
        if (popularTask != null) {
            popularTask.cancel(false);
        }

        if (proTask != null) {
            proTask.cancel(false);
        }
    }

    private void loadProPoems() {
        progressBar.setVisibility(View.VISIBLE);
        // Clearing first means a repeated pro step replaces the earlier results instead of adding
        // duplicates.
        proPoems.clear();
        proJson = new JSONArray();

        // Only the newest pro task reaches onPostExecute, because an older one is cancelled here.
        if (proTask != null) {
            proTask.cancel(false);
        }

        proTask = new ProPoemsTask();
        proTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the whole pro list in a single POST. Whether parsing succeeds or fails, it then
     * starts the popular request, so the popular stage always follows the pro stage.
     */
    private class ProPoemsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder buildernew = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // login_user_id is sent only when the settings mark the user as logged in; languages
            // only when that setting is non-empty; genre only when one was passed in.
            if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).
                    getBoolean("is_login", false)) {
                buildernew.addFormDataPart("login_user_id", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                buildernew.addFormDataPart("languages", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }

            if (PoemsListFragment3.this.genre != null) {
                buildernew.addFormDataPart("genre", PoemsListFragment3.this.genre);
            }

            // The later post call replaces the empty body given to method, so the multipart form
            // is what gets sent.
            Request requestnew = new Request.Builder().url("https://www.poetry-portal.example/api/get_popular_poems_list_pro")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(buildernew.build())
                    .build();
            // Stays empty on a non-200 reply or an IOException; new JSONArray then throws in
            // onPostExecute, the catch absorbs it, and no pro poem is added.
            String respStr = "";
            try {
                Response responce = HttpClientHolder.getClient().newCall(requestnew).execute();
                if (responce.code() == 200) {
                    if (responce.body() != null) {
                        respStr = responce.body().string();
                        responce.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode "+ responce.code());
                    if (responce.body() != null) {
                        responce.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return respStr;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.e("pro поемы доп.", s);
            BookSummary2 item;
            try {
                JSONArray array = new JSONArray(s);

                for (int i = 0; i < array.length(); i++) {
                    proJson.put(array.getJSONObject(i));

                    item = new BookSummary2();
                    item.setId(array.getJSONObject(i).getString("id"));
                    item.setUserId(array.getJSONObject(i).getString("user_id"));
                    item.setViews(array.getJSONObject(i).getString("views"));
                    item.setTitle(array.getJSONObject(i).getString("title"));
                    item.setText(array.getJSONObject(i).getString("text"));
                    // Several keys go into setters with other names: status into setSlug, genres
                    // into setCoverThumb, updated_at into setSortOrder and date_publish into
                    // setUpdatedAt; later steps read them back from those fields.
                    item.setSlug(array.getJSONObject(i).getString("status"));
                    item.setCoverUrl(array.getJSONObject(i).getString("cover"));
                    item.setCoverThumb(array.getJSONObject(i).getString("genres"));
                    item.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                    item.setSortOrder(array.getJSONObject(i).getString("updated_at"));
                    item.setUpdatedAt(array.getJSONObject(i).getString("date_publish"));
                    item.setUserAvatar(array.getJSONObject(i).getString("avatar"));
                    item.setUserFirstName(array.getJSONObject(i).getString("username"));
                    item.setLang(array.getJSONObject(i).getString("lang"));
                    item.setCopyright(array.getJSONObject(i).getString("copyright"));
                    item.setLikes(array.getJSONObject(i).getString("likes"));
                    item.setCommentsCount(array.getJSONObject(i).getString("comments"));
                    item.setLiked(array.getJSONObject(i).getString("do_user_like_it"));
                    item.setBookmarked(array.getJSONObject(i).getString("is_add_as_bookmark"));
                    // The display name joins first and last name, skipping either when its value
                    // is the text null. "Ann" with null gives "Ann ", null with "Lee" gives "Lee",
                    // and two empty names give " ", which falls back to the username.
                    String userName = "";
                    if (!array.getJSONObject(i).getString("first_name").equals("null")) {
                        userName = array.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!array.getJSONObject(i).getString("last_name").equals("null")) {
                        userName += array.getJSONObject(i).getString("last_name").trim();
                    }
                    if (userName.equals(" ") || userName.isEmpty()) {
                        userName = array.getJSONObject(i).getString("username");
                    }

                    item.setUserLastName(userName);

                    // A cover file name becomes serverName +
                    // "uploads/user_<userId>/covers/<name>", e.g. user 7 and "a.jpg" give
                    // serverName + "uploads/user_7/covers/a.jpg"; empty, " " or null leaves an
                    // empty cover.
                    String thumb = item.getCoverUrl();

                    if (!thumb.equals("null") && !thumb.isEmpty() && !thumb.equals(" ")) {
                        thumb = serverName + "uploads/user_" + item.getUserId() + "/covers/" + thumb;
                        item.setCoverUrl(thumb);
                    } else {
                        item.setCoverUrl("");
                    }

                    String avatar = item.getUserAvatar();

                    if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" ")) {
                        avatar = serverName + "uploads/user_" + item.getUserId() + "/avatar/" + avatar;
                        item.setUserAvatar(avatar);
                    } else {
                        item.setUserAvatar("");
                    }

                    // The genres string kept in the cover-thumb field is split on ';' and index 0
                    // is skipped. For "a;b;c", only b and c are resolved through GenreResolver2
                    // and joined with ", ".
                    String[] tagsArray = item.getCoverThumb().split(";");
                    for (int t = 1; t < tagsArray.length; t++) {
                        if (t == 1) {
                            item.setGenreNames(getResources().getString(GenreResolver2.resourceFor(tagsArray[t])));
                        } else {
                            item.setGenreNames(item.getGenreNames() + ", " + getResources().getString(GenreResolver2.resourceFor(tagsArray[t])));
                        }
                    }

                    proPoems.add(item);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Called outside the try, so a failed or empty pro reply still moves on to the popular
            // list.
            loadPopularPoems();
        }
    }

    private void loadPopularPoems() {
        progressBar.setVisibility(View.VISIBLE);

        // Only one popular page is in flight at a time; a newer call cancels the older task so its
        // result is never applied.
        if (popularTask != null) {
            popularTask.cancel(false);
        }

        popularTask = new PopularPoemsTask();
        popularTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PopularPoemsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // "from" carries popularOffset, so each request continues after the popular poems
            // already shown, e.g. from=20 after a first page of 20.
            MultipartBody.Builder buildernew = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(popularOffset));

            if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).
                    getBoolean("is_login", false)) {
                buildernew.addFormDataPart("login_user_id", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                buildernew.addFormDataPart("languages", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }

            if (PoemsListFragment3.this.genre != null) {
                buildernew.addFormDataPart("genre", PoemsListFragment3.this.genre);
            }

            Request requestnew = new Request.Builder().url("https://www.poetry-portal.example/api/get_popular_poems_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(buildernew.build())
                    .build();

            String respStr = "";
            try {
                Response responce = HttpClientHolder.getClient().newCall(requestnew).execute();
                if (responce.code() == 200) {
                    if (responce.body() != null) {
                        respStr = responce.body().string();
                        responce.body().close();
                    }

                } else {
                    Log.e("resp", " \ncode "+ responce.code());
                    if (responce.body() != null) {
                        responce.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return respStr;
        }

        @Override
        protected void onPostExecute(String s) {
            // The spinners stop on every reply, empty or not.
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);

            // An empty body means a non-200 reply or a failed call. Clearing loading lets the next
            // scroll retry, and pendingSections is left as is, so while it is still set the retry
            // runs the pro step again.
            if (s.isEmpty()) {
                loading = false;
                return;
            }

            Log.e("popular поемы доп.", s);
            BookSummary2 item;
            insertStart = poems.size();
            try {
                JSONArray array = new JSONArray(s);
                for (int i = 0; i < array.length(); i++) {
                    popularJson.put(array.getJSONObject(i));

                    item = new BookSummary2();
                    item.setId(array.getJSONObject(i).getString("id"));
                    item.setUserId(array.getJSONObject(i).getString("user_id"));
                    item.setViews(array.getJSONObject(i).getString("views"));
                    item.setTitle(array.getJSONObject(i).getString("title"));
                    item.setText(array.getJSONObject(i).getString("text"));
                    item.setSlug(array.getJSONObject(i).getString("status"));
                    item.setCoverUrl(array.getJSONObject(i).getString("cover"));
                    item.setCoverThumb(array.getJSONObject(i).getString("genres"));
                    item.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                    item.setSortOrder(array.getJSONObject(i).getString("updated_at"));
                    item.setUpdatedAt(array.getJSONObject(i).getString("date_publish"));
                    item.setUserAvatar(array.getJSONObject(i).getString("avatar"));
                    item.setUserFirstName(array.getJSONObject(i).getString("username"));
                    item.setLang(array.getJSONObject(i).getString("lang"));
                    item.setCopyright(array.getJSONObject(i).getString("copyright"));
                    item.setLikes(array.getJSONObject(i).getString("likes"));
                    item.setCommentsCount(array.getJSONObject(i).getString("comments"));
                    item.setLiked(array.getJSONObject(i).getString("do_user_like_it"));
                    item.setBookmarked(array.getJSONObject(i).getString("is_add_as_bookmark"));
                    String userName = "";
                    if (!array.getJSONObject(i).getString("first_name").equals("null")) {
                        userName = array.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!array.getJSONObject(i).getString("last_name").equals("null")) {
                        userName += array.getJSONObject(i).getString("last_name").trim();
                    }
                    if (userName.equals(" ") || userName.isEmpty()) {
                        userName = array.getJSONObject(i).getString("username");
                    }

                    item.setUserLastName(userName);

                    String thumb = item.getCoverUrl();

                    if (!thumb.equals("null") && !thumb.isEmpty() && !thumb.equals(" ")) {
                        thumb = serverName + "uploads/user_" + item.getUserId() + "/covers/" + thumb;
                        item.setCoverUrl(thumb);
                    } else {
                        item.setCoverUrl("");
                    }

                    String avatar = item.getUserAvatar();

                    if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" ")) {
                        avatar = serverName + "uploads/user_" + item.getUserId() + "/avatar/" + avatar;
                        item.setUserAvatar(avatar);
                    } else {
                        item.setUserAvatar("");
                    }

                    String[] tagsArray = item.getCoverThumb().split(";");
                    for (int t = 1; t < tagsArray.length; t++) {
                        if (t == 1) {
                            item.setGenreNames(getResources().getString(GenreResolver2.resourceFor(tagsArray[t])));
                        } else {
                            item.setGenreNames(item.getGenreNames() + ", " + getResources().getString(GenreResolver2.resourceFor(tagsArray[t])));
                        }
                    }

                    // popularOffset is 0 only before any popular poem has been added, so only
                    // entry 0 of the first popular page sets firstPoemId.
                    if (i == 0 && popularOffset == 0) {
                        firstPoemId = item.getId();
                    }

                    poems.add(item);
                    // Advanced per parsed entry, so an entry that throws during parsing is not
                    // counted and is fetched again by the next request.
                    popularOffset += 1;
                }

                // When pendingSections is set, this splices the pro rows and the separators in
                // before the popular rows just appended.
                insertSeparators();

                // Does nothing once the adapter exists.
                setupAdapter();

                // The count covers every row added since insertStart, including spliced pro rows
                // and separators, e.g. 20 popular + 2 pro + 2 separators = 24.
                adapter.notifyItemRangeInserted(insertStart, poems.size() - insertStart);
                loading = false;

            } catch (Exception e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no poems are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (poems.size() > insertStart) {
                    insertSeparators();
                    adapter.notifyItemRangeInserted(insertStart, poems.size() - insertStart);
                    loading = false;
                }
            }
        }
    }

    private void resetList() {
        // Bumped first so any promotion reply still in flight is ignored by its generation check.
        listGeneration += 1;
        if (popularTask != null) {
            popularTask.cancel(false);
        }
        if (proTask != null) {
            proTask.cancel(false);
        }
        // The removal has to be announced with the size from before poems.clear(); after the clear
        // the count would be 0.
        if (adapter != null) {
            adapter.notifyItemRangeRemoved(0, poems.size());
        }
        promoJson = new JsonArray();
        proJson = new JSONArray();
        popularJson = new JSONArray();
        // Cleared in place because the adapter holds this same list.
        poems.clear();
        proPoems.clear();
        usualStart = 0;
        promoCount = 0;
        popularOffset = 0;
        pendingSections = false;
        promoSeparatorPending = true;
        proCount = 0;
        // A fresh Paginate puts promotion paging back to its starting state, so loadNextPage
        // begins with promotions again.
        pagination = new Paginate();
        loadNextPage();
    }

    // Promotion pages come first, then the pro list, then the popular list.
    private void loadNextPage() {
        // Set before a stage is chosen, so scroll events during any of the three requests do
        // nothing.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        if (pagination.isHasMore()) {
            loadPromotionPoems();
        } else if (pendingSections) {
            loadProPoems();
        } else {
            loadPopularPoems();
        }
    }

    private void loadPromotionPoems() {
        Log.e("paginate", pagination.toString());

        // Captured per request so its callbacks can tell whether resetList has run since it was
        // sent.
        final int generation = listGeneration;
        paginator = new ApiRequest(new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse response, Call call, String rawResponse) {
                // A failure from before a reset is ignored. Otherwise the spinners stop and
                // loading clears, and pagination is unchanged, so the next scroll asks for the
                // same page again.
                if (generation != listGeneration) {
                    return;
                }
                swipeRefresh.setRefreshing(false);

                progressBar.setVisibility(View.GONE);
                loading = false;
            }

            @Override
            public void onSuccess(JSONObject json, ApiResponse response, Call call, String rawResponse) {
                if (generation != listGeneration) {
                    return;
                }
                try {
                    Log.e("response", rawResponse);

                    // Cleared before parsing, so a malformed reply still lets the next scroll
                    // retry.
                    loading = false;
                    progressBar.setVisibility(View.GONE);

                    swipeRefresh.setRefreshing(false);

                    JsonParser parser = new JsonParser();

                    JsonObject jObject = parser.parse(rawResponse).getAsJsonObject();

                    jObject = jObject.getAsJsonObject("data");

                    // Reads the paging fields from "data"; once it reports no more pages, the
                    // promotion stage ends below.
                    pagination.readJson(jObject);

                    Log.e("paginate", pagination.toString());
                    JsonArray array = jObject.getAsJsonArray("poems");
                    insertStart = poems.size();

                    for (int i = 0; i < array.size(); i++) {
                        Log.e("dasdas", "id " + i +
                                array.get(i).getAsJsonObject().toString());
                        // Counts each promoted row appended; insertSeparators uses this count as
                        // the position where the pro section starts.
                        promoCount += 1;
                        promoJson.add(array.get(i).getAsJsonObject());

                        poems.add(new BookSummary2(new Book2(array.get(i).getAsJsonObject())));
                    }

                    // On the first page with rows, this puts the promotion separator at index 0.
                    insertSeparators();

                    adapter.notifyItemRangeInserted(insertStart, poems.size() - insertStart);

                    // After the last promotion page, pendingSections is set and loadNextPage moves
                    // straight on to the pro step without waiting for a scroll.
                    if (!pagination.isHasMore()) {
                        pendingSections = true;

                        loadNextPage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
            paginator.addParam("lang", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
        }

        // A genre filters the promotions and selects the in-genre promotion place; without one,
        // the general promotion place is used.
        if (PoemsListFragment3.this.genre != null) {
            paginator.addParam("genre", PoemsListFragment3.this.genre);
            paginator.addParam("promotion_place", "top_in_genres");
        } else {
            paginator.addParam("promotion_place", "top_popular_new");
        }

        paginator.addParam("order", "asc");

        // The page number comes from pagination, which readJson advanced from the previous reply.
        paginator.execute("https://www.poetry-portal.example/api/get_promotion_poems?page=" + pagination.getNextPage(),
                progressBar, getActivity());
    }

    // Adds the section separator rows and places the pro poems after the promoted ones.
    private void insertSeparators() {
        // Example: three promoted rows at 0-2 get the separator at index 0, leaving promoted rows
        // at 1-3 and promoCount 4.
        BookSummary2 item;
        if (promoSeparatorPending) {
            if (promoCount != 0) {
                item = new BookSummary2();
                item.setStatus("TYPES_LIST_ADAPTER_PROMOTION_SEPARATOR");
                poems.add(0, item);
                promoCount += 1;
            }

            promoSeparatorPending = false;
        }

        // Each pro poem is inserted at the same index, last one first, so they end up in their
        // original order. Pro list [A, B] with promoCount 4 gives B at 4, then A at 4 and B at 5;
        // the pro separator then goes to 4, giving proCount 3.
        if (pendingSections) {
            if (proPoems.size() != 0) {
                for (int p = 0; p < proPoems.size(); p++) {
                    poems.add(0 + promoCount, proPoems.get(proPoems.size() - p - 1));
                    proCount += 1;
                }

                item = new BookSummary2();
                item.setStatus("TYPES_LIST_ADAPTER_PRO_SEPARATOR");
                poems.add(0 + promoCount, item);
                proCount += 1;
            }

            // The usual separator is added only when a promotion or pro section sits above the
            // popular rows, so a list of popular poems alone has no separator.
            if (proCount != 0 || promoCount != 0) {
                item = new BookSummary2();
                item.setStatus("TYPES_LIST_ADAPTER_USUAL_SEPARATOR");
                poems.add(promoCount + proCount, item);
            }

            // Example: promoCount 4 and proCount 3 put the usual separator at 7 and popular rows
            // from 8.
            usualStart = promoCount + proCount + 1;
            pendingSections = false;
        }
    }

    /**
     * Builds the adapter once on the shared poems list. The click listener reads the section
     * counts at click time, so it always uses the current layout.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new PoemsAdapter2(poems, new PoemsAdapter2.ItemClickListener() {
                @Override
                public void onItemClick(BookSummary2 item, int position) {
                    Log.e("pro", "" + proJson.length() + "|p");
                    Log.e("popular", "" + popularJson.length() + "|p");
                    Log.e("promo end", "" + promoCount + "|p");
                    Log.e("pro end", "" + proCount + "|p");
                    Log.e("click position", "" + position);

                    // Skip the separator rows that precede the clicked position.
                    int poemStart = 0;
                    // Worked example with promoCount 4, proCount 3 and popular rows from 8: a
                    // click on 9 gives 8, then 7, then 6, which is 3 promoted + 2 pro + popular
                    // index 1. A click on 5, the first pro poem, gives 4, then 3.
                    if (promoCount != 0) {
                        poemStart = position - 1;
                    } else {
                        poemStart = position;
                    }
                    if (proCount != 0 && position > promoCount) {
                        poemStart = poemStart - 1;
                    }
                    if (popularOffset != 0 && position > promoCount + proCount && (proCount != 0 || promoCount != 0)) {
                        poemStart = poemStart - 1;
                    }

                    Log.e("click position", "" + poemStart);
                    // The next screen gets the raw JSON of all three sections plus the
                    // separator-free start index to find the clicked poem.
                    Intent i = new Intent(getActivity().getApplicationContext(), PoemScrollViewV2.class);
                    i.putExtra("type", "popularPoems");
                    i.putExtra("promoPoemsJsonArray", promoJson.toString());
                    Log.e("promoPoemsJsonArray", promoJson.toString() + "|222");
                    i.putExtra("proPoemsJsonArray", proJson.toString());
                    Log.e("proPoemsJsonArray", proJson.toString() + "|333");
                    i.putExtra("otherPoemsJsonArray", popularJson.toString());
                    Log.e("otherPoemsJsonArray", popularJson.toString() + "|444");

                    if (popularOffset != 0) {
                        // The first popular row follows the usual separator when one was inserted,
                        // and is row 0 otherwise. The row exists only once a popular page has loaded, which
                        // popularOffset being non-zero indicates.
                        int firstPopular = promoCount + proCount + ((proCount != 0 || promoCount != 0) ? 1 : 0);
                        i.putExtra("firsPositionId", poems.get(firstPopular).getId());
                        Log.e("firsPositionId OUT", "." + "|" + poems.get(firstPopular).getId());
                    }

                    i.putExtra("startPosition", poemStart);

                    // Without a genre, "0" is passed in its place.
                    if (PoemsListFragment3.this.genre == null) {
                        i.putExtra("genre", "0");
                    } else {
                        i.putExtra("genre", PoemsListFragment3.this.genre);
                    }
                    startActivity(i);
                }
            });

            recyclerView.setAdapter(adapter);
            adapter.setTitle(title);
        }
    }
}
