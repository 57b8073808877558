/*
 * Shows a list of editor-picked books that keeps loading as the user scrolls, optionally narrowed
 * to the genre given in the arguments. onCreateView sets up the list, its header and the
 * age-filter setting, then starts the first load. A scroll listener starts each later load once
 * the last row is in view, and the loading flag allows only one page in flight at a time. Each
 * EditorsChoiceLoadTask posts a form to the server off the main thread, then parses the JSON array
 * on the main thread into Book objects for BookListAdapter.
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
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BookAdapter;
import unnamed.BookGenreResolver;
import unnamed.BookListAdapter;

// Редакторский выбор
public class EditorsChoiceFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    BookAdapter listAdapter;
    /**
     * Parsed books that passed the age filter; its size plus skippedCount gives the offset sent as
     * "from" with the next request.
     */
    ArrayList<Book> books;
    List<List<Book>> bookGroups;
    ArrayList<ArrayList<Book>> bookBatches;
    EditorsChoiceLoadTask loadTask;
    BookListAdapter editorsAdapter;
    /**
     * Set by the scroll listener when a page is requested and cleared on the main thread once a
     * reply is handled, so continued scrolling cannot start a second request while one is pending.
     */
    boolean loading = false;
    ProgressBar progressBar;
    String genre;
    boolean hideAgeRestricted;
    /**
     * Rows the server sent that the age filter kept out of books; they are counted so that the
     * next offset still moves past them.
     */
    int skippedCount;
    /**
     * Holds books.size() + skippedCount as it was before a reply is parsed, so the parse-error
     * path can tell whether any row was taken in.
     */
    int previousSize;
    String serverUrl;
    int initialOffset = 0;
    /**
     * Passed to BookListAdapter as its span count.
     */
    int spanCount = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_list, container, false);
        recyclerView = view.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // The age check gets the application context, so it holds no reference to the
        // activity.
        WeakReference<Context> weakContext = new WeakReference<>(getActivity().getApplicationContext());
        hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(weakContext);
        // Cover and avatar URLs are built by appending "uploads/..." straight onto this string, so
        // the resource must end with its own separator.
        serverUrl = getResources().getString(R.string.server_name);
        progressBar = view.findViewById(R.id.booksListProgressBar);
        books = new ArrayList<>();
        // With no arguments, or a bundle that has no "genre" entry, genre stays null and the
        // request carries no genre part.
        if (getArguments() != null && !getArguments().isEmpty()) {
            genre = getArguments().getString("genre");
        }
        bookBatches = new ArrayList<>();
        editorsAdapter = new BookListAdapter(bookBatches, spanCount);
        // The header title and subtitle are set before the adapter is attached to the list.
        editorsAdapter.setHeader(getString(R.string.bookViewMenuAddEditorsChoice), getString(R.string.TheMostInteresting));
        recyclerView.setAdapter(editorsAdapter);

        // The first page is requested right away, without waiting for a scroll.
        loadBooks();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Loads when the last laid-out row reaches the end of the list. For example, 5
                // rows visible from position 15 with 20 items gives 15 + 5 = 20 >= 20, so the next
                // page is fetched.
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
     * An AsyncTask can run only once, so each page needs a new task. Cancelling the previous task
     * does not interrupt its thread, but AsyncTask then skips its onPostExecute, so only the
     * newest reply is applied. The thread pool executor runs the task alongside other tasks
     * instead of queuing it on the serial executor.
     */
    private void loadBooks() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new EditorsChoiceLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancelling the task here keeps onPostExecute from touching the views and adapter after the
     * fragment is gone; the network call itself still runs to completion.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(false);
        }
    }

    /**
     * doInBackground returns the raw response body, or "" on a non-200 code, an I/O error or a
     * missing body; onPostExecute parses that body on the main thread.
     */
    private class EditorsChoiceLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * Read when the task is built on the main thread, so the background thread can read
         * settings without calling getActivity().
         */
        private final Context appContext = getActivity().getApplicationContext();

        @Override
        protected String doInBackground(Void... params) {
            // The offset counts both listed and skipped rows: with 20 books shown and 3 filtered
            // out, "from" is 23.
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM).
                    addFormDataPart("from", String.valueOf(books.size() + skippedCount));

            // login_user_id is sent only when the settings mark the user as logged in; if no id is
            // stored, an empty string is sent.
            if (appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).
                    getBoolean("is_login", false))
                form.addFormDataPart("login_user_id", appContext.
                        getSharedPreferences("settings", Context.MODE_PRIVATE).
                        getString("id", ""));
            // The languages part is sent only when a non-empty language setting is stored.
            if (!appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).
                    getString("languages_content", "").equals(""))
                form.addFormDataPart("languages", appContext.
                        getSharedPreferences("settings", Context.MODE_PRIVATE).
                        getString("languages_content", ""));

            if (genre != null)
                form.addFormDataPart("genre", genre);

            // post() sets the method and body again, so the multipart form replaces the empty body
            // given to method().
            Request request = new Request.Builder()
                    .url("https://www.readerapp.example/api/get_editors_choice.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(form.build())
                    .build();

            try {
                Response response = HttpClientHolder.getInstance().newCall(request).execute();

                // Only code 200 counts as success. Any other code is logged, its body is closed
                // and "" is returned.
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
            // Reached only after an IOException, which also returns "" so that onPostExecute
            // treats it as a failed load.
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
            // Recorded before parsing so the catch block can tell whether this reply added any
            // rows.
            previousSize = books.size() + skippedCount;
            try {
                jsonArray = new JSONArray(result);

                for (int i = 0; i < jsonArray.length(); i++) {
                    String authorName = "";
                    // A JSON null reads back as the text "null" and is treated as missing. First
                    // "Ann" with a null last name gives "Ann ". An empty first name with a null
                    // last name gives " ", which falls back to username.
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null"))
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null"))
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    if (authorName.equals(" ") || authorName.isEmpty())
                        authorName = jsonArray.getJSONObject(i).getString("username");

                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String title = jsonArray.getJSONObject(i).getString("title");

                    String coverPath = jsonArray.getJSONObject(i).getString("cover_thumb");
                    String coverUrl = null;
                    // The thumbnail is preferred and the full cover is the fallback; "null", ""
                    // and " " all count as no file, leaving coverUrl null.
                    if (!coverPath.equals("null") && !coverPath.isEmpty() && !coverPath.equals(" "))
                        coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + coverPath;
                    else {
                        coverPath = jsonArray.getJSONObject(i).getString("cover");
                        if (!coverPath.equals("null") && !coverPath.isEmpty() && !coverPath.equals(" "))
                            coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + coverPath;
                    }

                    String avatarPath = jsonArray.getJSONObject(i).getString("avatar");
                    String avatarUrl = null;
                    // The avatar URL stays null under the same three empty markers used for
                    // covers.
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
                    // Element 0 of the split is never resolved. "a;b;c" yields names for "b" and
                    // "c" joined by ", ".
                    String[] subStrings = book.getGenres().split(";");
                    for (int g = 1; g < subStrings.length; g++) {
                        if (g == 1)
                            book.setGenreNames(getResources().getString(BookGenreResolver.getGenreStringRes(subStrings[g])));
                        else
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreStringRes(subStrings[g])));
                    }

                    // Longer names are cut to 17 characters and trimmed: "Fantasy, Romance,
                    // Horror" becomes "Fantasy, Romance,".
                    if (book.getGenreNames().length() > 17)
                        book.setGenreNames(book.getGenreNames().substring(0, 17).trim());
                    // A row is skipped only when age_status is not "0", hideAgeRestricted is set, and
                    // getUserId() differs from the stored user id. A skipped row raises
                    // skippedCount instead of being added to books.
                    if (!book.getAgeStatus().equals("0") &&
                            hideAgeRestricted && !String.valueOf(book.getUserId()).equals(
                                    getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).
                                            getString("id", "")))
                        skippedCount++;
                    else
                        books.add(book);
                    editorsAdapter.addBook(book);
                }
                // The adapter is refreshed once per page, after all rows have been handed to it.
                editorsAdapter.notifyDataChanged();
                loading = false;

            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no books are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are shown and paging goes
                // on.
                if (books.size() + skippedCount > previousSize) {
                    editorsAdapter.notifyDataChanged();
                    loading = false;
                }
            }
        }
    }
}
