/*
 * Shows a list of completed books that keeps loading as the user scrolls, optionally narrowed to
 * the genre given in the arguments. onCreateView attaches a BookAdapter over the books list and
 * starts the first load. A scroll listener starts each later load once the last row is in view,
 * and the loading flag allows only one request in flight at a time. Each EndedBooksLoadTask posts
 * a form with the offset, login id, languages and genre, then parses the JSON array on the main
 * thread, appends the rows that pass the age filter and reports only the inserted range to the
 * adapter.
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

// Завершённые книги
public class EndedBooksFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    BookAdapter adapter;
    /**
     * Handed to the adapter when it is built; each load appends to it and then reports only the
     * new positions.
     */
    ArrayList<Book> books;
    EndedBooksLoadTask loadTask;
    /**
     * Set when the scroll listener asks for a page and cleared once the reply is handled, which
     * keeps a second request from starting while one is pending.
     */
    boolean loading = false;
    ProgressBar progressBar;
    String genre;
    boolean hideAgeRestricted;
    /**
     * skippedCount counts rows held back by the age filter and is added to the offset;
     * previousSize is the list size before a reply is parsed.
     */
    int skippedCount, previousSize;
    String serverUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_list, container, false);
        recyclerView = view.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        WeakReference<Context> weakContext = new WeakReference<>(getActivity().getApplicationContext());
        // The age check is given the application context, so it holds no reference to the
        // activity.
        hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(weakContext);
        // Cover and avatar URLs append "uploads/..." directly to this string, so it must end with
        // its own separator.
        serverUrl = getResources().getString(R.string.server_name);
        progressBar = view.findViewById(R.id.booksListProgressBar);
        books = new ArrayList<>();
        // Without a "genre" entry in the arguments, genre stays null and no genre part is sent.
        if (getArguments() != null && !getArguments().isEmpty()) {
            genre = getArguments().getString("genre");
        }
        adapter = new BookAdapter(books, getActivity());
        recyclerView.setAdapter(adapter);

        // The first page is requested as soon as the view is built.
        loadBooks();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Loads when the last laid-out row reaches the end: with 4 rows visible from
                // position 16 and 20 items, 16 + 4 = 20 >= 20 starts a load.
                if (!loading && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    loadBooks();
                }
            }
        });
        return view;
    }

    /**
     * Each page needs a new task because an AsyncTask runs only once. Cancelling the previous one
     * does not interrupt its thread, but its onPostExecute is skipped, so only the newest reply is
     * applied.
     */
    private void loadBooks() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new EndedBooksLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancelling here keeps a late reply from updating the views and adapter after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(false);
        }
    }

    /**
     * doInBackground returns the raw body, or "" for any failure; onPostExecute parses that body
     * on the main thread.
     */
    private class EndedBooksLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // getActivity() returns null once the fragment is detached. The task then sends
            // nothing and returns "", which onPostExecute handles as a failed load.
            Context context = getActivity();
            if (context == null)
                return "";
            // The offset is sent as "from_in" and counts listed and skipped rows alike: with 20
            // shown and 3 skipped it is 23.
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM).
                    addFormDataPart("from_in", String.valueOf(books.size() + skippedCount));

            // login_user_id is sent only for a logged-in user; if no id is stored, an empty string
            // is sent.
            if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).
                    getBoolean("is_login", false))
                form.addFormDataPart("login_user_id", context.
                        getSharedPreferences("settings", Context.MODE_PRIVATE).
                        getString("id", ""));
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).
                    getString("languages_content", "").equals(""))
                form.addFormDataPart("languages", context.
                        getSharedPreferences("settings", Context.MODE_PRIVATE).
                        getString("languages_content", ""));

            if (genre != null)
                form.addFormDataPart("genre", genre);

            // post() sets the method and body again, so the multipart form replaces the empty body
            // given to method().
            Request request = new Request.Builder()
                    .url("https://www.readerapp.example/api/get_ended_books.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(form.build())
                    .build();

            try {
                Response response = HttpClientHolder.getInstance().newCall(request).execute();

                // Any code other than 200 is logged, its body is closed and "" is returned, just
                // as after an IOException.
                if (response.code() == 200) {
                    String strJson = "";
                    if (response.body() != null) {
                        strJson = response.body().string();
                        response.body().close();
                    }
                    return strJson;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }

            } catch (IOException e) {
                // Обработка ошибок
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result clears the flag, so the next scroll retries the same offset.
            if (result.isEmpty()) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                return;
            }
            progressBar.setVisibility(View.GONE);

            Log.e("книги ПОПУЛЯРНЫЕ доп.", result);
            JSONArray jsonArray;
            // Unlike the offset, this counts only listed rows, because it marks the adapter
            // position where the new rows begin.
            previousSize = books.size();
            try {
                jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String authorName = "";
                    // A JSON null reads back as the text "null" and counts as missing; a name that
                    // is empty or a single space falls back to username.
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null"))
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null"))
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    if (authorName.equals(" ") || authorName.isEmpty())
                        authorName = jsonArray.getJSONObject(i).getString("username");

                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String title = jsonArray.getJSONObject(i).getString("title");

                    // The thumbnail is preferred and the full cover is the fallback; "null", ""
                    // and " " count as no file and leave coverUrl null.
                    String coverPath = jsonArray.getJSONObject(i).getString("cover_thumb");
                    String coverUrl = null;
                    if (!coverPath.equals("null") && !coverPath.isEmpty() && !coverPath.equals(" "))
                        coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + coverPath;
                    else {
                        coverPath = jsonArray.getJSONObject(i).getString("cover");
                        if (!coverPath.equals("null") && !coverPath.isEmpty() && !coverPath.equals(" "))
                            coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + coverPath;
                    }

                    String avatarPath = jsonArray.getJSONObject(i).getString("avatar");
                    String avatarUrl = null;
                    // The avatar URL stays null under the same empty markers used for covers.
                    if (!avatarPath.equals("null") && !avatarPath.isEmpty() && !avatarPath.equals(" "))
                        avatarUrl = serverUrl + "uploads/user_" + userId + "/avatar/" + avatarPath;

                    String nickName = jsonArray.getJSONObject(i).getString("username");
                    Book book = new Book(bookId, userId, title, authorName, nickName, avatarUrl, coverUrl);
                    book.setViews(jsonArray.getJSONObject(i).getString("views"));
                    book.setComments(jsonArray.getJSONObject(i).getString("comments"));
                    book.setCoverUrl(jsonArray.getJSONObject(i).getString("likes"));
                    book.setBookmarked(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));
                    book.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    book.setGenres(jsonArray.getJSONObject(i).getString("genres"));
                    // Element 0 of the split is never resolved. "a;b;c" yields the names for "b"
                    // and "c" joined by ", ", with no length limit.
                    String[] subStrings = book.getGenres().split(";");
                    for (int g = 1; g < subStrings.length; g++) {
                        if (g == 1)
                            book.setGenreNames(getResources().getString(BookGenreResolver.getGenreStringRes(subStrings[g])));
                        else
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreStringRes(subStrings[g])));
                    }
                    // A row is skipped when age_status is not "0", hideAgeRestricted is set, and
                    // getUserId() does not equal the stored id. It is counted, not listed.
                    if (!book.getAgeStatus().equals("0") &&
                            hideAgeRestricted && !String.valueOf(book.getUserId()).equals(
                                    getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).
                                            getString("id", "")))
                        skippedCount++;
                    else
                        books.add(book);
                }
                // With 20 books before the reply and a page of 8 rows of which 2 were filtered
                // out, this reports 6 rows inserted from position 20.
                adapter.notifyItemRangeInserted(previousSize, books.size() - previousSize);
                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no books are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (books.size() > previousSize) {
                    adapter.notifyItemRangeInserted(previousSize, books.size() - previousSize);
                    loading = false;
                }
            }
        }
    }
}
