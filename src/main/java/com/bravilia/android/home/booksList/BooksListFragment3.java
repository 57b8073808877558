/*
 * Shows a paged list of popular books, optionally limited to one genre, in a RecyclerView filled
 * from two background HTTP requests whose JSON replies become Book rows. On view creation it first
 * requests the Pro list, and that task, unless cancelled, starts the first page of ordinary books;
 * each later page is requested when the user scrolls to the last row. After the first ordinary
 * page arrives, the Pro books are merged once at the head of the list between two separator rows.
 * The counters proCount and skippedCount keep the next page offset in step with the server's
 * ordinary list, and the row list itself is taken from and handed back to the host activity
 * through BooksListListener.
 */
package com.bravilia.android.home.booksList;

import android.annotation.SuppressLint;
import android.content.Context;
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

import unnamed.BookGenreResolver;
import unnamed.BookListAdapter2;

// список книг
public class BooksListFragment3 extends Fragment {
    /**
     * Rows the adapter displays, taken from the host activity in onCreateView; after the merge
     * they start with a Pro separator, the Pro books and an ordinary separator, followed by
     * ordinary books in server order.
     */
    ArrayList<Book> books;
    /**
     * Filled by ProBooksTask and read by mergeProBooks; nothing clears it afterwards.
     */
    ArrayList<Book> proBooks;
    /**
     * When true, BooksTask drops age-restricted books that the stored user does not own; it is
     * read once per view creation.
     */
    boolean hideAgeRestricted;
    /**
     * Keeps the scroll listener from starting a second page request while one is in flight; each
     * handled page result clears it, except a reply that fails to parse before any new row is
     * added.
     */
    boolean loading = false;
    /**
     * Prepended to cover and avatar file names to build their full addresses.
     */
    String serverUrl;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    /**
     * Kept so that a new request or onDestroy can cancel the previous one.
     */
    BooksTask usualTask;
    ProBooksTask proTask;

    /**
     * The count includes the two separator rows that mergeProBooks adds, so subtracting it from
     * books.size() leaves only the ordinary rows.
     */
    int proCount; //количесвто книг Pro пользователей в основном массиве books
    /**
     * Adding this to the offset makes the server skip rows it already sent that were hidden here.
     */
    int skippedCount; // количестов книг, которые были пропущены на данный момент с момента loadBook
    /**
     * Recorded before parsing so the error path can tell whether this page added any rows.
     */
    int insertStart;

    BookListAdapter2 adapter;
    BooksListListener listener;

    String title = "";
    String genre;

    /**
     * Cleared after the first ordinary page even when there are no Pro books, so the merge runs at
     * most once.
     */
    boolean proMergePending = true;

    /**
     * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the old
     * request may still finish but its reply is never appended; the thread pool executor lets this
     * run alongside the Pro task.
     */
    private void loadBooks() {
        if (usualTask != null) usualTask.cancel(false);
        usualTask = new BooksTask();
        usualTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same cancel-and-replace pattern as loadBooks, for the Pro request.
     */
    private void loadProBooks() {
        if (proTask != null) proTask.cancel(false);
        proTask = new ProBooksTask();
        proTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With Pro books [A, B], the steps give [PRO separator, A, B, USUAL separator, ordinary rows…]
     * and proCount grows by 4; with no Pro books nothing is inserted and proCount stays unchanged.
     */
    private void mergeProBooks() {
        if (proMergePending) {
            if (proBooks.size() != 0) {
                // Pro book i goes in at index i, so they keep the server order. Example: [A, B, C]
                // becomes A, B, C at the head of books.
                for (int i = 0; i < proBooks.size(); i++) {
                    books.add(i, proBooks.get(i));
                    proCount++;
                }
                // Inserting at proBooks.size() puts the ordinary separator right after the Pro
                // books, before the Pro separator at index 0 shifts everything by one.
                Book book = new Book();
                book.setViewType("TYPES_LIST_ADAPTER_USUAL_SEPARATOR");
                books.add(proBooks.size(), book);
                Book book1 = new Book();
                book1.setViewType("TYPES_LIST_ADAPTER_PRO_SEPARATOR");
                books.add(0, book1);
                proCount += 2;
            }
            proMergePending = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_books_list, container, false);
        recyclerView = v.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // The cast throws ClassCastException unless the host activity implements
        // BooksListListener.
        listener = (BooksListListener) getActivity();

        hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(new WeakReference<>(getActivity().getApplicationContext()));
        serverUrl = getResources().getString(R.string.server_name);
        progressBar = v.findViewById(R.id.booksListProgressBar);

        books = listener.getBooks();
        proBooks = new ArrayList<>();
        title = getString(R.string.bookListTabPopular);
        // With a "genre" argument, the title becomes that genre's name and both requests send the
        // genre; otherwise the popular tab title is used and no genre field is sent.
        if (getArguments() != null && !getArguments().isEmpty()) {
            genre = getArguments().getString("genre");
            title = getString(BookGenreResolver.getGenreNameRes(genre));
        }

        adapter = new BookListAdapter2(
                books,
                getActivity());
        recyclerView.setAdapter(adapter);
        adapter.setFilter(title);

        // Only the Pro request starts here; its onPostExecute starts the first ordinary page.
        loadProBooks();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                if (!loading) {
                    // This fires once the last row is on screen: with 5 visible rows starting at
                    // position 15 of 20, 5 + 15 = 20 triggers a load.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        // Set before the request so that scroll events in the meantime start no
                        // other.
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        loadBooks();
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled tasks get onCancelled instead of onPostExecute, so neither reply touches this
        // fragment's views or lists after destruction.
        if (usualTask != null) usualTask.cancel(false);
        if (proTask != null) proTask.cancel(false);
    }

    /**
     * Fetches one page of ordinary books on a pool thread; onPostExecute, on the main thread,
     * parses, filters and appends them, merges the Pro books once and notifies the adapter,
     * working directly on the fragment's fields.
     */
    @SuppressLint("StaticFieldLeak")
    private class BooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Context context = getActivity();
            // A detached fragment yields "", which onPostExecute treats as no data.
            if (context == null)
                return "";
            MultipartBody.Builder mb = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // Offset into the server's ordinary list: 2 separators + 3 Pro + 10 ordinary rows with
            // 2 skipped gives 15 + 2 - 5 = 12, the number of ordinary books the server has sent so
            // far.
            mb.addFormDataPart("from", String.valueOf(books.size() + skippedCount - proCount));

            boolean loggedIn = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            // login_user_id is sent only when logged in, and languages only when the stored value
            // is non-empty.
            if (loggedIn) {
                mb.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                mb.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }
            if (genre != null) mb.addFormDataPart("genre", genre);
            // выполним запрос
            RequestBody postbody = RequestBody.create(null, new byte[0]);
            // The later post call replaces the empty body given to method, so the multipart form
            // is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.readerapp.example/api/get_popular_books_list.php")
                    .method("POST", postbody)
                    .post(mb.build())
                    .build();
            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();
                // A status other than 200, like an IOException, yields "", and the body is closed
                // first to release the connection.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                }
                String resp = "";
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }
                return resp;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty reply clears the flag and hides the spinner, so the next scroll retries the
            // same offset.
            if (s.isEmpty()) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                return;
            }
            progressBar.setVisibility(View.GONE);

            Log.e("книги ПОПУЛЯРНЫЕ доп.", s);
            try {
                insertStart = books.size();
                JSONArray json = new JSONArray(s);
                for (int i = 0; i < json.length(); i++) {
                    // "Ann" and "Lee" give "Ann Lee", and "null" with "Lee" gives "Lee"; both
                    // "null" leave an empty string, and an empty first name with a "null" last
                    // name leaves " ", and either falls back to the username.
                    String author = "";
                    if (!json.getJSONObject(i).getString("first_name").equals("null")) {
                        author = json.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!json.getJSONObject(i).getString("last_name").equals("null")) {
                        author = author + json.getJSONObject(i).getString("last_name").trim();
                    }
                    if (author.equals(" ") || author.isEmpty()) {
                        author = json.getJSONObject(i).getString("username");
                    }
                    int ownerId = Integer.parseInt(json.getJSONObject(i).getString("user_id"));
                    int id = Integer.parseInt(json.getJSONObject(i).getString("id"));
                    String title = json.getJSONObject(i).getString("title");
                    // cover_thumb is preferred and cover is the fallback; when both are "null",
                    // empty or a single space, fullCover stays null. With ownerId 7 and "a.jpg",
                    // the address is serverUrl + "uploads/user_7/covers/a.jpg".
                    String cover = json.getJSONObject(i).getString("cover_thumb");
                    String fullCover = null;
                    if (cover.equals("null") || cover.isEmpty() || cover.equals(" ")) {
                        cover = json.getJSONObject(i).getString("cover");
                        if (!cover.equals("null") && !cover.isEmpty() && !cover.equals(" ")) {
                            fullCover = serverUrl + "uploads/user_" + ownerId + "/covers/" + cover;
                        }
                    } else fullCover = serverUrl + "uploads/user_" + ownerId + "/covers/" + cover;
                    String avatar = json.getJSONObject(i).getString("avatar");
                    String fullAvatar = null;
                    if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" ")) {
                        fullAvatar = serverUrl + "uploads/user_" + ownerId + "/avatar/" + avatar;
                    }
                    // The username is passed as the description argument as well.
                    String description = json.getJSONObject(i).getString("username");

                    // setCoverUrl holds the likes count here rather than a cover address. Later
                    // code reads it back through getCoverUrl.
                    Book book = new Book(id, ownerId, title, author, description, fullAvatar, fullCover);
                    String p = json.getJSONObject(i).getString("views");
                    book.setViews(p);
                    p = json.getJSONObject(i).getString("comments");
                    book.setComments(p);
                    p = json.getJSONObject(i).getString("likes");
                    book.setCoverUrl(p);
                    p = json.getJSONObject(i).getString("is_add_as_bookmark");
                    book.setBookmarked(p);
                    p = json.getJSONObject(i).getString("age_status");
                    book.setAgeStatus(p);
                    p = json.getJSONObject(i).getString("genres");
                    book.setGenres(p);
                    String []spg = book.getGenres().split(";");
                    // The loop starts at 1 because element 0 is not used as a genre. Example:
                    // ";3;5" splits into ["", "3", "5"], and the genre names are those of 3 and 5
                    // joined by ", ".
                    for (int j = 1; j < spg.length; j++) {
                        if (j == 1) {
                            book.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(spg[j])));
                        }
                        else {
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(spg[j])));
                        }
                    }

                    // книга пропускается, если признак не "0", флаг установлен и книга не принадлежит текущему пользователю
                    if (!book.getAgeStatus().equals("0") && hideAgeRestricted && !String.valueOf(book.getUserId()).equals(getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
                        // Hidden books still advance the offset: a page of 20 with 3 hidden adds
                        // 17 rows and raises skippedCount by 3, so the next request starts 20
                        // further on.
                        skippedCount++;
                    } else books.add(book);
                }
                // Only the first page that parses gets the Pro merge; later pages pass through
                // because the pending flag is already cleared.
                mergeProBooks();
                // Hands the grown list back to the host activity.
                listener.setBooks(books);
                // The count books.size() - insertStart covers both the rows appended from this
                // page and any rows mergeProBooks added in this call.
                adapter.notifyItemRangeInserted(insertStart, books.size() - insertStart);
                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no books are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (books.size() > insertStart) {
                    // The same one-time merge and notification as on success, applied to the rows
                    // parsed before the bad entry.
                    mergeProBooks();
                    adapter.notifyItemRangeInserted(insertStart, books.size() - insertStart);
                    loading = false;
                }
            }
        }
    }

    /**
     * Fetches the Pro list once per view creation; its result feeds mergeProBooks, and its
     * completion starts the ordinary paging.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProBooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Context context = getActivity();
            if (context == null)
                return "";
            MultipartBody.Builder mb = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            boolean loggedIn = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            if (loggedIn) {
                mb.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                mb.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }
            if (genre != null) mb.addFormDataPart("genre", genre);
            // выполним запрос
            RequestBody postbody = RequestBody.create(null, new byte[0]);
            Request request = new Request.Builder()
                    .url("https://www.readerapp.example/api/get_popular_books_list_pro")
                    .method("POST", postbody)
                    .post(mb.build())
                    .build();
            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                }
                String resp = "";
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }
                return resp;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // Parses each entry like BooksTask but applies no age filter, adding every parsed book
            // to proBooks; an empty or non-array reply throws JSONException and leaves proBooks as
            // it is.
            Log.e("книги pro доп.", s);
            try {
                JSONArray json = new JSONArray(s);
                for (int i = 0; i < json.length(); i++) {
                    String author = "";
                    if (!json.getJSONObject(i).getString("first_name").equals("null")) {
                        author = json.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!json.getJSONObject(i).getString("last_name").equals("null")) {
                        author = author + json.getJSONObject(i).getString("last_name").trim();
                    }
                    if (author.equals(" ") || author.isEmpty()) {
                        author = json.getJSONObject(i).getString("username");
                    }
                    int ownerId = Integer.parseInt(json.getJSONObject(i).getString("user_id"));
                    int id = Integer.parseInt(json.getJSONObject(i).getString("id"));
                    String title = json.getJSONObject(i).getString("title");
                    String cover = json.getJSONObject(i).getString("cover_thumb");
                    String fullCover = null;
                    if (cover.equals("null") || cover.isEmpty() || cover.equals(" ")) {
                        cover = json.getJSONObject(i).getString("cover");
                        if (!cover.equals("null") && !cover.isEmpty() && !cover.equals(" ")) {
                            fullCover = serverUrl + "uploads/user_" + ownerId + "/covers/" + cover;
                        }
                    } else fullCover = serverUrl + "uploads/user_" + ownerId + "/covers/" + cover;
                    String avatar = json.getJSONObject(i).getString("avatar");
                    String fullAvatar = null;
                    if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" ")) {
                        fullAvatar = serverUrl + "uploads/user_" + ownerId + "/avatar/" + avatar;
                    }
                    String description = json.getJSONObject(i).getString("username");

                    Book book = new Book(id, ownerId, title, author, description, fullAvatar, fullCover);
                    String p = json.getJSONObject(i).getString("views");
                    book.setViews(p);
                    p = json.getJSONObject(i).getString("comments");
                    book.setComments(p);
                    p = json.getJSONObject(i).getString("likes");
                    book.setCoverUrl(p);
                    p = json.getJSONObject(i).getString("is_add_as_bookmark");
                    book.setBookmarked(p);
                    p = json.getJSONObject(i).getString("age_status");
                    book.setAgeStatus(p);
                    p = json.getJSONObject(i).getString("genres");
                    book.setGenres(p);
                    String []spg = book.getGenres().split(";");
                    for (int j = 1; j < spg.length; j++) {
                        if (j == 1) {
                            book.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(spg[j])));
                        }
                        else {
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(spg[j])));
                        }
                    }
                    proBooks.add(book);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This runs after the parse whether it succeeded or not, so the first ordinary page
            // follows every Pro reply; it does not set loading, so a scroll-triggered loadBooks in
            // the meantime cancels and replaces this request.
            loadBooks();
        }
    }

    /**
     * getBooks supplies the list the adapter displays, and setBooks receives it back after each
     * ordinary page is added.
     */
    public interface BooksListListener {
        ArrayList<Book> getBooks();
        void setBooks(ArrayList<Book> books);
    }


}
