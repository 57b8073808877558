/*
 * Shows a paged list of popular poems, optionally limited to one genre, headed by a block of pro
 * poems. When the view is created, ProPoemsTask fetches the pro poems into proPoems and then,
 * whether or not that parse succeeds, starts PagedPoemsTask. Each page is parsed into BookSummary2
 * rows and appended to the list the host activity owns. The first successful page also gets the
 * pro poems and two separator rows put at its head by insertSeparators. Scrolling to the end loads
 * the next page, guarded by the loading flag, and clicks open PoemScrollView with the adapter
 * position turned into a poem index.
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

import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.poem.PoemScrollView;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.GenreResolver2;
import unnamed.PoemsAdapter2;

/**
 * The hosting activity must implement PoemsListHost, because onCreateView casts getActivity() to
 * it without a check.
 */
public class PopularPoemsFragment extends Fragment {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * The list the host returns, shared by the adapter, both tasks and the host. It mixes page
     * rows, pro poems and separator rows.
     */
    ArrayList<BookSummary2> poems;

    PoemsListHost host;

    /**
     * baseUrl prefixes the cover and avatar file names. genre stays null without arguments; it is
     * then left out of both requests and sent to the viewer as "0".
     */
    String baseUrl, genre;
    LinearLayoutManager layoutManager;
    String title = "";

    /**
     * Rebuilt empty on each onCreateView and filled by ProPoemsTask. Its size k sets the top block
     * to k + 2 rows once separators are inserted.
     */
    ArrayList<BookSummary2> proPoems;

    /**
     * loading is set by the scroll listener and cleared once a page is handled. previousCount is
     * the list size before a page is appended and starts the range passed to
     * notifyItemRangeInserted. addedSeparatorCount counts the rows that did not come from pages:
     * with 3 pro poems it is 3 + 2 = 5.
     */
    boolean loading = false;
    int previousCount, addedSeparatorCount;
    PoemsAdapter2 adapter;

    /**
     * Stays true until the first parsed page passes through insertSeparators, so the pro block is
     * inserted at most once per fragment instance.
     */
    boolean separatorsPending = true;
    /**
     * The most recently started tasks, kept so a restart or onDestroy can cancel them.
     */
    ProPoemsTask proTask;
    PagedPoemsTask pagedTask;

    /**
     * cancel(false) lets a running request finish, but AsyncTask then calls onCancelled instead of
     * onPostExecute, so only the newest task fills proPoems. The thread pool executor runs it
     * beside other AsyncTasks rather than in the default serial queue.
     */
    private void loadProPoems() {
        progressBar.setVisibility(View.VISIBLE);

        if (proTask != null)
            proTask.cancel(false);

        proTask = new ProPoemsTask();
        proTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from the scroll listener and at the end of ProPoemsTask.onPostExecute. Only
     * PagedPoemsTask.onPostExecute hides the progress bar again.
     */
    private void loadMorePoems() {
        progressBar.setVisibility(View.VISIBLE);

        if (pagedTask != null)
            pagedTask.cancel(false);

        pagedTask = new PagedPoemsTask();
        pagedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the adapter once over the shared poems list. Later calls, from onCreateView and after
     * each page, do nothing.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new PoemsAdapter2(poems, new PoemsAdapter2.ItemClickListener() {
                @Override
                public void onItemClick(BookSummary2 item, int position) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), PoemScrollView.class);
                    intent.putExtra("type", "popularPoems");

                    // Pro poems sit at the top of the list, wrapped by two separator rows
                    if (proPoems.size() != 0 && position < proPoems.size() + 2) {
                        // With 3 pro poems the block covers positions 0 to 4, and position 0 is
                        // the pro separator. A click at position 2 copies proPoems[1] and
                        // proPoems[2], so the viewer starts at the clicked pro poem.
                        ArrayList<BookSummary2> modifiedProPoems = new ArrayList<>();
                        for (int j = position - 1; j < proPoems.size(); j++)
                            modifiedProPoems.add(proPoems.get(j));
                        intent.putExtra("proArray", modifiedProPoems);
                        // Reset because the passed pro list already begins with the clicked poem.
                        position = 0;
                    } else if (proPoems.size() != 0)
                        position -= proPoems.size() + 2;

                    // For page rows the k + 2 leading rows are subtracted: with 3 pro poems,
                    // position 7 becomes 2, the third page poem. Without pro poems, positions pass
                    // through unchanged.
                    intent.putExtra("startPosition", position);

                    if (genre == null)
                        intent.putExtra("genre", "0");
                    else
                        intent.putExtra("genre", genre);

                    startActivity(intent);
                }
            });
            // Attached only here, when the adapter is first created; onCreateView attaches it
            // again for later views.
            recyclerView.setAdapter(adapter);
            adapter.setTitle(title);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //INFLATE LAYOUT
        View fragmentView = inflater.inflate(R.layout.fragment_books_list,container,false);

        //INITUALIZE RECYCLE VIEW
        recyclerView = fragmentView.findViewById(R.id.booksListRv);
        // Kept in a field because the scroll listener reads its counts.
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        baseUrl = getResources().getString(R.string.server_name);

        //INITUALIZE PROGRESS BAR
        progressBar = fragmentView.findViewById(R.id.booksListProgressBar);

        host = (PoemsListHost) getActivity();
        poems = host.getPoems();
        // A new fragment instance starts with its separator counters unset, so rows an earlier
        // instance left in the host's list are dropped; a new view of this instance keeps them.
        if (separatorsPending)
            poems.clear();

        // A new view starts with no pro poems; loadProPoems below fetches them again.
        proPoems = new ArrayList<>();

        title = getString(R.string.bookListTabPopular);

        // A genre argument replaces the tab title with the genre's resolved string.
        if (getArguments() != null && !getArguments().isEmpty()) {
            genre = getArguments().getString("genre");
            title = getString(GenreResolver2.resolve(genre));
        }

        setupAdapter();
        // setupAdapter attaches the adapter only when it creates it, so a new view of this
        // fragment gets the kept adapter, with the same list, here.
        recyclerView.setAdapter(adapter);

        // Starts the chain of pro request, then first page. The first page is not triggered by
        // scrolling.
        loadProPoems();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: 10 attached rows, first visible at 15 and 25 items in total gives 25 >=
                // 25, so the next page is requested.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastCompletelyVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (!loading && visibleItemCount + pastCompletelyVisibleItems >= totalItemCount) {
                    // Set before the task starts, so further scroll events cannot start more
                    // requests until onPostExecute clears it.
                    loading = true;
                    loadMorePoems();
                }
            }
        });

        return fragmentView;
    }

    /**
     * Cancelling keeps onPostExecute from touching the views and resources of a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pagedTask != null)
            pagedTask.cancel(false);

        if (proTask != null)
            proTask.cancel(false);
    }

    /**
     * The host owns the poem list, so it outlives this fragment's views. setPoems hands it back
     * after each parsed page.
     */
    public interface PoemsListHost {

        ArrayList<BookSummary2> getPoems();

        void setPoems(ArrayList<BookSummary2> poems);

    }

    /**
     * Fetches one page of popular poems. The server offset is the count of page rows already held.
     */
    private class PagedPoemsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // A detached fragment has no activity; returning "" clears loading in onPostExecute.
            Context context = getActivity();
            if (context == null)
                return "";
            // Offset excludes the pro poems and separator rows mixed into the list
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(poems.size() - addedSeparatorCount));

            // The user id is sent only when the settings flag marks a login, and languages only
            // when the stored value is non-empty.
            if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                builder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                builder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }

            if (genre != null) {
                builder.addFormDataPart("genre", genre);
            }


            // post() replaces the empty body given to method(), so the multipart form is what is
            // sent.
            Request request = new Request.Builder()
                    .url("https://www.poems-backend.example/api/get_popular_poems_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();

            try {
                // A blocking call on the background thread. Non-200 codes and IOException both
                // yield "", which onPostExecute handles like an empty reply.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String responseBody = "";
                    if (response.body() != null) {
                        // The body can be read only once, so it is turned into a string first and
                        // then closed.
                        responseBody = response.body().string();
                        response.body().close();
                    }

                    return responseBody;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();

                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            if (result.isEmpty()) {
                // Cleared on an empty result or a failed request so a later scroll can retry.
                loading = false;
                return;
            }

            Log.e("поемы с фрагмента доп.", result);
            // Marks where this page's rows begin, for the insertion range below.
            previousCount = poems.size();
            try {

                JSONArray jsonarray = new JSONArray(result);

                for (int i = 0; i < jsonarray.length(); i++) {

                    BookSummary2 poem = new BookSummary2();

                    // getString throws JSONException on a missing key, which ends the loop;
                    // entries already appended stay. Per the code, "status" goes into the slug,
                    // "genres" into coverThumb, "updated_at" into the sort order and
                    // "date_publish" into updatedAt.
                    poem.setId(jsonarray.getJSONObject(i).getString("id"));
                    poem.setUserId(jsonarray.getJSONObject(i).getString("user_id"));
                    poem.setViews(jsonarray.getJSONObject(i).getString("views"));
                    poem.setTitle(jsonarray.getJSONObject(i).getString("title"));

                    poem.setText(jsonarray.getJSONObject(i).getString("text"));
                    poem.setSlug(jsonarray.getJSONObject(i).getString("status"));
                    poem.setCoverUrl(jsonarray.getJSONObject(i).getString("cover"));
                    poem.setCoverThumb(jsonarray.getJSONObject(i).getString("genres"));
                    poem.setAgeStatus(jsonarray.getJSONObject(i).getString("age_status"));

                    poem.setSortOrder(jsonarray.getJSONObject(i).getString("updated_at"));
                    poem.setUpdatedAt(jsonarray.getJSONObject(i).getString("date_publish"));

                    poem.setUserAvatar(jsonarray.getJSONObject(i).getString("avatar"));
                    poem.setUserFirstName(jsonarray.getJSONObject(i).getString("username"));
                    poem.setLang(jsonarray.getJSONObject(i).getString("lang"));
                    poem.setCopyright(jsonarray.getJSONObject(i).getString("copyright"));

                    poem.setLikes(jsonarray.getJSONObject(i).getString("likes"));
                    poem.setCommentsCount(jsonarray.getJSONObject(i).getString("comments"));
                    poem.setLiked(jsonarray.getJSONObject(i).getString("do_user_like_it"));
                    poem.setBookmarked(jsonarray.getJSONObject(i).getString("is_add_as_bookmark"));


                    // JSON null comes back as the text "null", which is treated as absent. First
                    // "A" with last "null" gives "A ". Both "null" give "", which falls back to
                    // the username.
                    String lastName = "";
                    if (!jsonarray.getJSONObject(i).getString("first_name").equals("null")) {
                        lastName = jsonarray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonarray.getJSONObject(i).getString("last_name").equals("null")) {
                        lastName = lastName + jsonarray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (lastName.equals(" ") || lastName.isEmpty()) {
                        lastName = jsonarray.getJSONObject(i).getString("username");
                    }
                    poem.setUserLastName(lastName);

                    // A non-empty cover file name becomes baseUrl + "uploads/user_" + userId +
                    // "/covers/" + name. An empty, blank or "null" name becomes "".
                    String bookCover = poem.getCoverUrl();
                    if (bookCover.equals("null") || bookCover.isEmpty() || bookCover.equals(" ")) {
                        poem.setCoverUrl("");
                    } else {
                        poem.setCoverUrl(baseUrl + "uploads/user_" + poem.getUserId() + "/covers/" + bookCover);
                    }

                    String avatar = poem.getUserAvatar();
                    if (avatar.equals("null") || avatar.isEmpty() || avatar.equals(" ")) {
                        poem.setUserAvatar("");
                    } else {
                        poem.setUserAvatar(baseUrl + "uploads/user_" + poem.getUserId() + "/avatar/" + avatar);
                    }

                    // The genres text is split on ";" and element 0 is skipped. "x;a;b" yields the
                    // resolved names of "a" and "b", joined by ", ". A value without ";" sets no
                    // genre names.
                    String[] genres = poem.getCoverThumb().split(";");
                    for (int g = 1; g < genres.length; g++) {
                        if (g == 1) {
                            poem.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[g])));
                        } else {
                            poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[g])));
                        }
                    }

                    // Appended after existing rows; pro rows are put at the head afterwards.
                    poems.add(poem);

                }

                // Acts only on the first successful page, then does nothing.
                insertSeparators();
                if (host != null) {
                    host.setPoems(poems);
                }

                setupAdapter();
                // First page with 3 pro poems and 20 poems: previousCount is 0 and all 25 rows are
                // announced. Later pages announce just their own rows.
                adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                loading = false;


            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no poems are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (poems.size() > previousCount) {
                    // The partial page still goes through insertSeparators, so a first page that
                    // fails midway gets the pro block too.
                    insertSeparators();
                    adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                    loading = false;
                }
            }
        }


    }

    /**
     * Fetches the pro poems in a single request to a separate endpoint, with no offset field.
     */
    private class ProPoemsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            Context context = getActivity();
            if (context == null)
                return "";
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                builder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                builder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }

            if (genre != null)
                builder.addFormDataPart("genre", genre);

            Request request = new Request.Builder()
                    .url("https://www.poems-backend.example/api/get_popular_poems_list_pro")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String responseBody = "";
                    if (response.body() != null) {
                        responseBody = response.body().string();
                        response.body().close();
                    }

                    return responseBody;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();

                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("pro popup поемы доп.", result);
            try {

                // An empty result from a failed request throws here and is caught below, leaving
                // proPoems with whatever parsed before the failure.
                JSONArray jsonarray = new JSONArray(result);

                for (int i = 0; i < jsonarray.length(); i++) {

                    BookSummary2 poem = new BookSummary2();

                    poem.setId(jsonarray.getJSONObject(i).getString("id"));
                    poem.setUserId(jsonarray.getJSONObject(i).getString("user_id"));
                    poem.setViews(jsonarray.getJSONObject(i).getString("views"));
                    poem.setTitle(jsonarray.getJSONObject(i).getString("title"));

                    poem.setText(jsonarray.getJSONObject(i).getString("text"));
                    poem.setSlug(jsonarray.getJSONObject(i).getString("status"));
                    poem.setCoverUrl(jsonarray.getJSONObject(i).getString("cover"));
                    poem.setCoverThumb(jsonarray.getJSONObject(i).getString("genres"));
                    poem.setAgeStatus(jsonarray.getJSONObject(i).getString("age_status"));

                    poem.setSortOrder(jsonarray.getJSONObject(i).getString("updated_at"));
                    poem.setUpdatedAt(jsonarray.getJSONObject(i).getString("date_publish"));

                    poem.setUserAvatar(jsonarray.getJSONObject(i).getString("avatar"));
                    poem.setUserFirstName(jsonarray.getJSONObject(i).getString("username"));
                    poem.setLang(jsonarray.getJSONObject(i).getString("lang"));
                    poem.setCopyright(jsonarray.getJSONObject(i).getString("copyright"));

                    poem.setLikes(jsonarray.getJSONObject(i).getString("likes"));
                    poem.setCommentsCount(jsonarray.getJSONObject(i).getString("comments"));
                    poem.setLiked(jsonarray.getJSONObject(i).getString("do_user_like_it"));
                    poem.setBookmarked(jsonarray.getJSONObject(i).getString("is_add_as_bookmark"));


                    String lastName = "";
                    if (!jsonarray.getJSONObject(i).getString("first_name").equals("null")) {
                        lastName = jsonarray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonarray.getJSONObject(i).getString("last_name").equals("null")) {
                        lastName = lastName + jsonarray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (lastName.equals(" ") || lastName.isEmpty()) {
                        lastName = jsonarray.getJSONObject(i).getString("username");
                    }
                    poem.setUserLastName(lastName);

                    String bookCover = poem.getCoverUrl();
                    if (bookCover.equals("null") || bookCover.isEmpty() || bookCover.equals(" ")) {
                        poem.setCoverUrl("");
                    } else {
                        poem.setCoverUrl(baseUrl + "uploads/user_" + poem.getUserId() + "/covers/" + bookCover);
                    }

                    String avatar = poem.getUserAvatar();
                    if (avatar.equals("null") || avatar.isEmpty() || avatar.equals(" ")) {
                        poem.setUserAvatar("");
                    } else {
                        poem.setUserAvatar(baseUrl + "uploads/user_" + poem.getUserId() + "/avatar/" + avatar);
                    }

                    String[] genres = poem.getCoverThumb().split(";");
                    for (int g = 1; g < genres.length; g++) {
                        if (g == 1) {
                            poem.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[g])));
                        } else {
                            poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[g])));
                        }
                    }

                    // Collected apart from the page list; insertSeparators merges them in later.
                    proPoems.add(poem);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even when the pro request failed, so paging still starts; the first page then
            // meets whatever proPoems holds.
            loadMorePoems();
        }


    }

    /**
     * Runs after a page is appended. With k pro poems it turns the list into pro separator, the k
     * pro poems, usual separator, then page rows.
     */
    private void insertSeparators() {
        if (separatorsPending) {
            if (proPoems.size() != 0) {
                for (int i = 0; i < proPoems.size(); i++) {
                    // Inserting at index i keeps the pro poems in server order ahead of the page
                    // rows.
                    poems.add(i, proPoems.get(i));
                    addedSeparatorCount++;
                }

                BookSummary2 usualPoemsSeparator = new BookSummary2();
                usualPoemsSeparator.setItemType("TYPES_LIST_ADAPTER_USUAL_SEPARATOR");
                // Goes at index k, between the last pro poem and the first page row. Adding the
                // pro separator at 0 then shifts everything down by one.
                poems.add(proPoems.size(), usualPoemsSeparator);

                BookSummary2 proPoemsSeparator = new BookSummary2();
                proPoemsSeparator.setItemType("TYPES_LIST_ADAPTER_PRO_SEPARATOR");
                poems.add(0, proPoemsSeparator);

                // Counts the two separator rows, so the next offset skips k + 2 rows.
                addedSeparatorCount += 2;
            }

            // Cleared even when there are no pro poems, so pro poems arriving after the first page
            // are never inserted.
            separatorsPending = false;
        }

    }

}
