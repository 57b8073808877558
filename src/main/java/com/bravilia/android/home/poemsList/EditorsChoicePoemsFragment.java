/*
 * Fetches editors' choice poems from the server page by page and shows them in a list with
 * pull-to-refresh and loading on scroll. loadPoems starts a FetchTask and cancels the previous
 * one. The task posts the current list size as the offset, plus the login id, languages and a
 * one-shot refresh marker. On the main thread it parses the JSON array into BookSummary2 items,
 * appends them to the shared poems list and announces the inserted range to the adapter. The
 * loading flag keeps the scroll listener from starting more fetches until a reply has been
 * handled, and reload empties the list so the next request starts at offset 0.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.poem.PoemScrollView;
import com.bravilia.android.support.HttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.GenreResolver2;
import unnamed.PoemsAdapter;

public class EditorsChoicePoemsFragment extends Fragment {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Shared by the adapter, the click handlers and FetchTask; its size is both the request offset
     * and the start of each inserted range.
     */
    ArrayList<BookSummary2> poems;

    PoemsAdapter adapter;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout swipeRefresh;
    /**
     * List size just before a reply is parsed, so the rows added after it form the range announced
     * to the adapter.
     */
    int previousCount;
    /**
     * Latest task started; it is cancelled before a new one starts and when the fragment is
     * destroyed.
     */
    FetchTask fetchTask;
    String baseUrl;
    /**
     * Set by the scroll listener when it starts a fetch, and cleared in onPostExecute on an empty
     * reply or a parsed page, so reaching the end of the list does not start another fetch while
     * one is pending.
     */
    boolean loading = false;
    /**
     * Set by a swipe and read once by the next task's onPreExecute.
     */
    boolean refreshRequested = false;

    private void loadPoems() {
        progressBar.setVisibility(View.VISIBLE);
        if (fetchTask != null) {
            // cancel(false) does not interrupt a request in flight, but a cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, so the old reply never appends rows.
            fetchTask.cancel(false);
        }
        fetchTask = new FetchTask();
        // The thread pool executor lets this task run beside other AsyncTasks instead of queueing
        // behind them on the serial executor.
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void reload() {
        // The removal is announced while poems still has its old size, so the count matches the
        // rows shown: with 40 poems, rows 0 to 39 are removed, the list is emptied and the next
        // request sends from=0.
        if (adapter != null)
            adapter.notifyItemRangeRemoved(0, poems.size());
        poems.clear();
        loadPoems();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_books_list_with_reload, container, false);

        recyclerView = v.findViewById(R.id.booksListRv);
        // Kept in a field because the scroll listener reads its counts and first visible position.
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // Prefix for the cover and avatar URLs built in onPostExecute.
        baseUrl = getResources().getString(R.string.server_name);
        progressBar = v.findViewById(R.id.booksListProgressBar);
        // Created only for the first view; later views reuse the same list, which reload then
        // empties.
        if (poems == null)
            poems = new ArrayList<>();

        // The adapter survives view recreation, and it keeps the list it was built with, which is
        // the same list kept above.
        if(adapter==null)
            adapter = new PoemsAdapter(poems, new PoemsAdapter.PoemClickListener() {
            @Override
            public void onPoemClick(BookSummary2 bookSummary, int position) {

                // position indexes poems, which holds the rows in adapter order; the poem's id,
                // the "editorsChoicePoems" type and genre "0" go to PoemScrollView.
                startActivity(new Intent(getActivity().getApplicationContext(), PoemScrollView.class)
                        .putExtra("type", "editorsChoicePoems")
                        .putExtra("genre", "0")
                        .putExtra("firsPositionId", poems.get(position).getId()));
            }
        });

        recyclerView.setAdapter(adapter);

        swipeRefresh = v.findViewById(R.id.listSwipeRefresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before reload so the task it starts picks the flag up in onPreExecute and
                // sends the refresh marker.
                refreshRequested = true;
                reload();
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue,
                R.color.charcoal_grey, R.color.dark_sky_blue);

        // Runs on every view creation, so coming back to this view refetches the list from offset
        // 0.
        reload();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // load the next page once the end of the list is visible
                if (!loading) {
                    // Fires when the last row is on screen: with 5 rows drawn, the first at
                    // position 15 and 20 items in total, 5 + 15 >= 20 starts the next page. With
                    // an empty list the first position is -1, so 0 + -1 >= 0 is false and
                    // scrolling loads nothing.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loading = true;
                        loadPoems();
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fetchTask != null) {
            fetchTask.cancel(false);
        }
    }

    /**
     * One page request: settings are read and the form is built off the main thread, while parsing
     * and list updates happen in onPostExecute on the main thread.
     */
    private class FetchTask extends AsyncTask<Void, Void, String> {

        private Context appContext;
        private boolean sendNoPlusOne;

        @Override
        protected void onPreExecute() {
            // getActivity() is only usable while the fragment is attached, so the application
            // context is taken here, on the main thread, for doInBackground.
            appContext = getActivity().getApplicationContext();
            // Copying and then clearing the flag ties the refresh marker to this one request;
            // later scroll fetches don't send it.
            sendNoPlusOne = refreshRequested;
            refreshRequested = false;
        }

        @Override
        protected String doInBackground(Void... x) {

            // The offset is the number of poems already held, e.g. from=40 once 40 rows have
            // loaded, or from=0 right after reload.
            MultipartBody.Builder requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(poems.size()));

            // These preference reads use the application context taken on the main thread before
            // the task started.
            boolean isLogin = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getBoolean("is_login", false);
            String languages = appContext.getSharedPreferences("settings",
                    Context.MODE_PRIVATE).getString("languages_content", "");
            // The user id is sent only when the stored login flag is true.
            if (isLogin) {
                requestBody.addFormDataPart("login_user_id",
                        appContext.getSharedPreferences("settings",
                                Context.MODE_PRIVATE).getString("id", ""));
            }

            // Languages are left out when none are stored.
            if (!languages.equals(""))
                requestBody.addFormDataPart("languages",
                        languages);

            // Sent once after a swipe. The flag is taken and cleared in onPreExecute, on the main
            // thread.
            if (sendNoPlusOne) {
                requestBody.addFormDataPart("no_count_plus_one",
                        "no_plus_one");
            }

            // post() replaces the empty body set by method(), so the multipart form is what gets
            // sent.
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/get_editors_choice_poems.php")
                    .method("POST", RequestBody.create(null,
                            new byte[0]))
                    .post(requestBody.build()).build();

            try {
                Response response = HttpClientProvider.getClient().newCall(request).execute();
                // Any status other than 200 is logged, the body is closed and "" is returned,
                // which onPostExecute treats as no data.
                if (response.code() != 200) {
                    Log.e("resp", " \n" + "code " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }

                String resp = "";
                // resp stays "" when there is no body; string() reads the whole body before it is
                // closed.
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }
                return resp;

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after an IOException, giving the same empty result as a failed status.
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // Both spinners are hidden for every reply, including empty and unparsable ones.
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);

            if (response.isEmpty()) {
                // Clearing the flag lets the next scroll to the end retry the request.
                loading = false;
                return;
            }
            Log.e("new поемы доп.", response);

            previousCount = poems.size();
            try {
                JSONArray jsonArray = new JSONArray(response);

                // Each element must be an object holding every key read below; a missing key
                // throws JSONException and stops the loop at that entry.
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookSummary2 book = new BookSummary2();
                    book.setId(
                            jsonArray.getJSONObject(i).getString("id")
                    );
                    book.setUserId(
                            jsonArray.getJSONObject(i).getString("user_id")
                    );
                    book.setViews(
                            jsonArray.getJSONObject(i).getString("views")
                    );
                    book.setTitle(
                            jsonArray.getJSONObject(i).getString("title")
                    );
                    book.setText(
                            jsonArray.getJSONObject(i).getString("text")
                    );
                    book.setStatus(
                            jsonArray.getJSONObject(i).getString("status")
                    );
                    book.setCover(
                            jsonArray.getJSONObject(i).getString("cover")
                    );
                    book.setGenres(
                            jsonArray.getJSONObject(i).getString("genres")
                    );
                    book.setAgeStatus(
                            jsonArray.getJSONObject(i).getString("age_status")
                    );
                    book.setUpdatedAt(
                            jsonArray.getJSONObject(i).getString("updated_at")
                    );
                    book.setDatePublish(
                            jsonArray.getJSONObject(i).getString("date_publish")
                    );
                    book.setAvatar(
                            jsonArray.getJSONObject(i).getString("avatar")
                    );
                    book.setUsername(
                            jsonArray.getJSONObject(i).getString("username")
                    );
                    book.setLang(
                            jsonArray.getJSONObject(i).getString("lang")
                    );
                    book.setCopyright(
                            jsonArray.getJSONObject(i).getString("copyright")
                    );
                    book.setLikes(
                            jsonArray.getJSONObject(i).getString("likes")
                    );
                    book.setComments(
                            jsonArray.getJSONObject(i).getString("comments")
                    );
                    book.setDoUserLikeIt(
                            jsonArray.getJSONObject(i).getString("do_user_like_it")
                    );
                    book.setIsAddAsBookmark(
                            jsonArray.getJSONObject(i).getString("is_add_as_bookmark")
                    );
                    // editors_choice becomes true only for the string "1".
                    book.setEditorsChoice(
                            jsonArray.getJSONObject(i).getString("editors_choice").equals("1")
                    );
                    book.setEditorsChoiceDate(
                            jsonArray.getJSONObject(i).getString("editors_choice_date")
                    );

                    // Joins first and last name, skipping the literal string "null": first "Ann"
                    // and last "null" give "Ann "; both "null" give "", and first "" with last
                    // "null" gives " ", and both of those fall back to username.
                    String userName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null"))
                        userName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";

                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        userName = userName + jsonArray.getJSONObject(i).getString("last_name").trim();
                    }

                    if (userName.equals(" ") || userName.isEmpty())
                        userName = jsonArray.getJSONObject(i).getString("username");

                    book.setAuthorName(userName);

                    String files = book.getCover();
                    if (!files.equals("null") && !files.isEmpty() && !files.equals(" ")) {
                        book.setCoverUrl(baseUrl + "uploads/user_" + book.getUserId() + "/covers/" + files);
                    } else {
                        book.setCoverUrl("");
                    }

                    files = book.getAvatar();
                    // The avatar field is overwritten in place with its full URL under the user's
                    // avatar folder, by the same empty rule.
                    if (!files.equals("null") && !files.isEmpty() && !files.equals(" ")) {
                        book.setAvatar(baseUrl + "uploads/user_" + book.getUserId() + "/avatar/" + files);
                    } else {
                        book.setAvatar("");
                    }

                    // the first segment of the genre list is skipped
                    String[] genres = book.getGenres().split(";");
                    // Titles of the remaining segments are joined with ", ": ";2;5" splits into
                    // "", "2" and "5", and the titles for 2 and 5 are set. With a single segment
                    // the genre text is left unset.
                    for (int g = 1; g < genres.length; g++) {
                        if (g == 1) {
                            book.setGenresText(getResources().getString(
                                    GenreResolver2.getGenreTitleRes(genres[g])));
                        } else {
                            book.setGenresText(book.getGenresText() + ", " + getResources().getString(GenreResolver2.getGenreTitleRes(genres[g])));
                        }
                    }

                    poems.add(book);
                }
                // The adapter is normally built in onCreateView; this branch builds and attaches
                // one with the same click behaviour if none exists.
                if (adapter == null) {
                    adapter = new PoemsAdapter(poems, new PoemsAdapter.PoemClickListener() {
                        @Override
                        public void onPoemClick(BookSummary2 bookSummary, int position) {

                            startActivity(new Intent(getActivity().getApplicationContext(), PoemScrollView.class)
                                    .putExtra("type", "editorsChoicePoems")
                                    .putExtra("genre", "0")
                                    .putExtra("firsPositionId", poems.get(position).getId()));
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    // With 20 rows before and 15 parsed, items 20 to 34 are announced.
                    adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                }
                // Cleared only after a full parse, so the next end of list loads the following
                // page.
                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no poems are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (adapter != null && poems.size() > previousCount) {
                    adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                    loading = false;
                }
            }
        }
    }
}
