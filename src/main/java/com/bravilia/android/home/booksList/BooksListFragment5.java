/*
 * Shows a paged list of books in a RecyclerView and fetches each page from the server on a
 * background AsyncTask. onCreateView builds the list and starts the first load, and a scroll
 * listener starts the next load once the end of the list is reached. The task posts a paging
 * offset, the stored user id and languages, and an optional genre taken from the fragment
 * arguments. onPostExecute parses the JSON array into Book objects and appends them to the books
 * list the adapter shows. The fields books, skippedCount and loading are shared by the UI
 * callbacks and the task, and each request continues from the offset they give.
 */
package com.bravilia.android.home.booksList;

import android.content.Context;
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
import com.bravilia.android.objects.Book;
import com.bravilia.android.support.ConnectivityChecker;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BookAdapter;
import unnamed.BookGenreResolver;

public class BooksListFragment5 extends Fragment {

    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    BookAdapter adapter;
    ArrayList<Book> books;
    String serverUrl;
    /**
     * Set by the scroll listener and cleared in onPostExecute, so only one scroll-triggered load
     * runs at a time.
     */
    boolean loading = false;
    /**
     * Size of books before the current page is added; it marks where the inserted range starts for
     * the adapter.
     */
    int previousBookCount;
    /**
     * Number of books the server sent but the age filter dropped; it is added to the offset so
     * they are not requested again.
     */
    int skippedCount;
    ProgressBar progressBar;
    /**
     * The most recent task, kept so loadBooks and onDestroy can cancel it.
     */
    BooksLoadTask loadTask;
    String genre;

    boolean hideAgeRestricted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_list, container, false);

        recyclerView = view.findViewById(R.id.booksListRv);

        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // Read once when the view is created, so a later change of this setting applies only when
        // the view is rebuilt.
        hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(new WeakReference<>(getActivity().getApplicationContext()));

        serverUrl = getResources().getString(R.string.server_name);
        progressBar = view.findViewById(R.id.booksListProgressBar);

        books = new ArrayList<>();

        // Without arguments genre stays null, and the request then carries no genre part.
        if (getArguments() != null && !getArguments().isEmpty()) {
            genre = getArguments().getString("genre");
        }

        // The adapter is given this same books list, so the task appends to it and then reports
        // the new range to the adapter.
        adapter = new BookAdapter(books, getActivity());
        recyclerView.setAdapter(adapter);

        // The first load runs without setting loading or showing the progress bar.
        loadBooks();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 10 items, 4 on screen and the first visible at position 6, 6 + 4 =
                // 10 reaches 10 and a load starts.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Fires once the last item is on screen. The loading flag stops repeated requests
                // while one is in flight; onPostExecute clears it on an empty answer, after a
                // parsed page and after rows parsed before a bad entry.
                if (!loading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    loadBooks();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // cancel(false) does not interrupt a running call, but AsyncTask then skips
            // onPostExecute, so the adapter and progress bar are not touched after destroy.
            loadTask.cancel(false);
        }
    }

    private void loadBooks() {

        // A load started while another is pending cancels it; the cancelled task's result is
        // dropped, because AsyncTask skips onPostExecute for it.
        if (loadTask != null) {
            loadTask.cancel(false);
        }

        loadTask = new BooksLoadTask();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks rather than waiting
        // in the default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BooksLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // Paging offset counts both shown and skipped books
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(books.size() + skippedCount));

            // getActivity() is read on the background thread; it returns null if the fragment is
            // detached before this runs, and then the load ends with an empty answer.
            Context context = getActivity();
            if (context == null) {
                return "";
            }
            // The user id is sent only when the stored login flag is true.
            boolean isLogin = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);

            if (isLogin) {
                builder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            // Languages are sent only when a non-empty value is stored.
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                builder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }
            if (genre != null) {
                builder.addFormDataPart("genre", genre);
            }

            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/get_updated_books.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                // A blocking call, which is allowed here because doInBackground runs off the main
                // thread; the client comes from HttpClientHolder.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    // The body is read into a string before it is closed, since it can be read
                    // only once.
                    String resp = response.body() != null ? response.body().string() : "";
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String answer) {
            // An empty answer adds nothing; loading is cleared so a later scroll can request the
            // same offset again.
            if (answer.isEmpty()) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                return;
            } else {
                progressBar.setVisibility(View.GONE);
            }

            Log.e("книги ПОПУЛЯРНЫЕ доп.", answer);
            previousBookCount = books.size();
            try {
                JSONArray response = new JSONArray(answer);

                for (int i = 0; i < response.length(); i++) {
                    // The string "null" counts as no value; first_name is trimmed and followed by
                    // a space, so "Ann"/"null" gives "Ann " and "null"/"Lee" gives "Lee".
                    String authorName = !response.getJSONObject(i).getString("first_name").equals("null") ? response.getJSONObject(i).getString("first_name").trim() + " " : "";
                    authorName += !response.getJSONObject(i).getString("last_name").equals("null") ? response.getJSONObject(i).getString("last_name").trim() : "";
                    // An empty first_name with a missing last_name gives " ", and both values
                    // missing gives "", so both cases fall back to the username.
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = response.getJSONObject(i).getString("username");
                    }
                    // The ids arrive as JSON strings and are parsed to int here.
                    int userId = Integer.parseInt(response.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(response.getJSONObject(i).getString("id"));
                    String title = response.getJSONObject(i).getString("title");
                    String coverUrl = null;
                    // The thumbnail is preferred and the full cover is the fallback, both under
                    // uploads/user_<id>/covers/; "null", "" and " " mean no image, and then
                    // coverUrl stays null.
                    String coverThumb = response.getJSONObject(i).getString("cover_thumb");
                    if (!coverThumb.equals("null") && !coverThumb.isEmpty() && !coverThumb.equals(" ")) {
                        coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + coverThumb;
                    } else {
                        String cover = response.getJSONObject(i).getString("cover");
                        if (!cover.equals("null") && !cover.isEmpty() && !cover.equals(" ")) {
                            coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + cover;
                        }
                    }
                    String ava = response.getJSONObject(i).getString("avatar");
                    String avaUrl = null;
                    // The avatar path follows the same rule under the user's avatar folder;
                    // without an avatar avaUrl stays null.
                    if (!ava.equals("null") && !ava.isEmpty() && !ava.equals(" ")) {
                        avaUrl = serverUrl + "uploads/user_" + userId + "/avatar/" + ava;
                    }

                    String login = response.getJSONObject(i).getString("username");

                    Book book = new Book(bookId, userId, title, authorName, login, avaUrl, coverUrl);
                    book.setViews(response.getJSONObject(i).getString("views"));
                    book.setComments(response.getJSONObject(i).getString("comments"));
                    book.setLikes(response.getJSONObject(i).getString("likes"));
                    book.setBookmarked(response.getJSONObject(i).getString("is_add_as_bookmark"));
                    book.setAgeStatus(response.getJSONObject(i).getString("age_status"));
                    book.setGenres(response.getJSONObject(i).getString("genres"));
                    // Index 0 of the split is skipped; for a value such as ";3;7" the pieces are
                    // "", "3" and "7", and the names for 3 and 7 are joined as "A, B".
                    String[] genres = book.getGenres().split(";");
                    for (int j = 1; j < genres.length; ++j) {
                        if (j == 1) {
                            book.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(genres[j])));
                        } else {
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(genres[j])));
                        }
                    }

                    // Books with a non-zero age status by other users are skipped while the filter is on
                    if (book.getAgeStatus().equals("0") || !hideAgeRestricted || String.valueOf(book.getUserId()).equals(getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
                        books.add(book);
                    } else {
                        skippedCount++;
                    }
                }

                // The count can be 0 when the filter skipped every book on the page.
                adapter.notifyItemRangeInserted(previousBookCount, books.size() - previousBookCount);

                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no books are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (books.size() > previousBookCount) {
                    adapter.notifyItemRangeInserted(previousBookCount, books.size() - previousBookCount);
                    loading = false;
                }
            }
        }
    }
}
