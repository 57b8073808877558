/*
 * Shows a paged list of books in a RecyclerView, with a block of "pro" books pinned at the top of
 * the list. Each reload clears the list and fetches the pro list first. Only after that fetch
 * finishes is the first page of regular books requested, and later pages are requested when the
 * user scrolls to the end. Both fetches are AsyncTasks that POST a multipart form off the main
 * thread and turn the JSON reply into Book objects in onPostExecute. The book list belongs to the
 * hosting activity through BooksHost and is shared with the adapter, so each change to it is
 * followed by an adapter notification.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import unnamed.BookListAdapter2;
import unnamed.BookGenreResolver;

/**
 * The hosting activity must implement BooksHost, because onCreateView casts getActivity() to it
 * and fails with ClassCastException otherwise.
 */
public class BooksListFragment extends Fragment {
    RecyclerView recyclerView;
    /**
     * This is the same list object returned by host.getBooks() and given to the adapter, changed
     * in place; after a merge it holds pro books, two separator entries and regular books.
     */
    ArrayList<Book> books;
    /**
     * Filled by ProBooksTask, cleared on each reload, and copied into books only by mergeProBooks.
     */
    ArrayList<Book> proBooks;
    BookListAdapter2 adapter;
    BooksHost host;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    boolean loading = false;
    String serverUrl;
    boolean hideAgeRestricted;
    /**
     * Size of books before a page is parsed; it is the start of the range announced to the
     * adapter.
     */
    int previousSize;
    int hiddenCount;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Read from the "genre" argument; while it is null no genre field is sent and the tab keeps
     * the "new books" title.
     */
    String genre;
    String tabTitle = "";

    /**
     * Latest task of each kind, kept so that a new load or onDestroy can cancel it.
     */
    NewBooksTask newBooksTask;
    ProBooksTask proBooksTask;

    /**
     * cancel(false) does not interrupt a running request, but a cancelled AsyncTask skips
     * onPostExecute, so the old task's rows are not added to the list.
     */
    private void loadNewBooks() {
        if (newBooksTask != null) {
            newBooksTask.cancel(false);
        }

        newBooksTask = new NewBooksTask();
        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        newBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadProBooks() {
        if (proBooksTask != null) {
            proBooksTask.cancel(false);
        }

        proBooksTask = new ProBooksTask();
        proBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void reload() {
        if (adapter != null) {
            // The count is taken before books.clear(), so the removal covers every row shown,
            // including pro rows and separators.
            adapter.notifyItemRangeRemoved(0, books.size());
        }

        // A page still in flight is cancelled so that its rows do not land in the emptied list.
        if (newBooksTask != null) {
            newBooksTask.cancel(false);
        }

        books.clear();
        proBooks.clear();
        // These two resets make the next parsed page merge the pro block again and start the
        // "from" offset at zero.
        proMergePending = true;
        insertedProCount = 0;

        // hiddenCount is reset here, so rows hidden before a refresh do not add to the next
        // offset.
        hiddenCount = 0;
        // Only the pro request starts here. Its onPostExecute calls loadNewBooks, so regular books
        // are always fetched after the pro list has been parsed or has failed.
        loadProBooks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_books_list_with_reload, container, false);
        recyclerView = view.findViewById(R.id.booksListRv);


        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // hideAgeRestricted is set once when the view is created from the user's age and is not
        // updated on refresh.
        hideAgeRestricted = ConnectivityChecker.getInstance()
                .mustHideAgeRestricted(new WeakReference<>(getActivity().getApplicationContext()));

        serverUrl = getResources().getString(R.string.server_name);

        progressBar = view.findViewById(R.id.booksListProgressBar);


        host = (BooksHost) getActivity();
        // The host's list may already hold books; reload() at the end of this method clears it
        // before any fetch.
        books = host.getBooks();
        proBooks = new ArrayList<>();

        tabTitle = getString(R.string.bookListTabNew);

        if (getArguments() != null && !getArguments().isEmpty()) {
            genre = getArguments().getString("genre");
            // When a genre is given, the tab title comes from its name resource instead of the
            // "new books" title.
            tabTitle = getString(BookGenreResolver.getGenreNameRes(genre));
        }

        adapter = new BookListAdapter2(books, getActivity());
        recyclerView.setAdapter(adapter);

        // The adapter filter gets the tab title, so it differs between the genre tabs and the
        // plain "new books" tab.
        adapter.setFilter(tabTitle);

        swipeRefresh = view.findViewById(R.id.listSwipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue,
                R.color.charcoal_grey, R.color.dark_sky_blue);

        // The first load runs on every view creation, so a recreated view refetches from offset
        // zero.
        reload();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // The flag blocks a second page request while one is in flight; it goes back to
                // false on an empty result, after a parsed page and after rows parsed before a bad
                // entry.
                if (!loading) {
                    // This is true once the last item is on screen. For example, 5 children
                    // visible from position 15 in a list of 20 gives 5 + 15 >= 20, so a page is
                    // requested. An empty list (0 >= 0) also passes.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loading = true;
                        // The progress bar is hidden again in NewBooksTask.onPostExecute, whatever
                        // the result.
                        progressBar.setVisibility(View.VISIBLE);

                        loadNewBooks();
                    }
                }
            }
        });


        return view;
    }

    /**
     * Cancelling both tasks keeps their onPostExecute, which touches views and the adapter, from
     * running after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (newBooksTask != null) {
            newBooksTask.cancel(false);
        }

        if (proBooksTask != null) {
            proBooksTask.cancel(false);
        }
    }

    /**
     * True from a reload until the first parsed page has run mergeProBooks.
     */
    boolean proMergePending = true;
    /**
     * Number of pro books plus the two separators inserted into books; it is subtracted from the
     * "from" offset because those rows are not part of the server's regular list.
     */
    int insertedProCount;

    // Puts the pro books at the top of the list, framed by separator items, once per reload
    private void mergeProBooks() {
        // For example, with 3 pro books and books [a, b], the loop gives [p0, p1, p2, a, b]. The
        // usual separator at index 3 gives [p0, p1, p2, U, a, b], and the pro separator at 0 gives
        // [P, p0, p1, p2, U, a, b], so insertedProCount is 5. With an empty pro list nothing is
        // inserted but the flag is still cleared.
        if (proMergePending) {
            if (proBooks.size() != 0) {
                // Pro book i goes in at index i, so the block keeps the server order.
                for (int i = 0; i < proBooks.size(); i++) {
                    books.add(i, proBooks.get(i));

                    insertedProCount++;
                }

                Book separatorUsual = new Book();
                separatorUsual.setListType("TYPES_LIST_ADAPTER_USUAL_SEPARATOR");
                books.add(proBooks.size(), separatorUsual);

                Book separatorPro = new Book();
                separatorPro.setListType("TYPES_LIST_ADAPTER_PRO_SEPARATOR");
                books.add(0, separatorPro);

                insertedProCount += 2;
            }

            proMergePending = false;
        }
    }

    private class NewBooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // getActivity() is null once the fragment is detached; the empty string is then
            // handled like a failed request.
            Context context = getActivity();
            if (context == null)
                return "";
            MultipartBody.Builder stringBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(books.size() + hiddenCount - insertedProCount));

            // The user id is sent only when the stored login flag is set, and the languages field
            // only when the stored value is non-empty.
            boolean isLogin = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin) {
                stringBuilder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }

            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                stringBuilder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }
            if (genre != null) {
                stringBuilder.addFormDataPart("genre", genre);
            }
            // post() replaces the method and empty body set just before, so the multipart form is
            // what gets sent.
            Request request = new Request.Builder().url("https://www.booksite.example/api/get_new_books_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(stringBuilder.build())
                    .build();
            try {
                // execute() blocks, which is allowed because doInBackground runs on a worker
                // thread.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                Response followersResp = response;
                // Only a 200 reply returns its body. Other codes and IOException return "", which
                // onPostExecute treats as "no rows".
                if (followersResp.code() == 200) {
                    String body = "";
                    if (followersResp.body() != null) {
                        body = followersResp.body().string();
                        followersResp.body().close();
                    }
                    return body;
                } else {
                    Log.e("resp", " \ncode " + followersResp.code());
                    if (followersResp.body() != null) {
                        followersResp.body().close();
                    }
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
            swipeRefresh.setRefreshing(false);

            // An empty result clears the loading flag, so the next scroll to the end tries again.
            if (result.isEmpty()) {
                loading = false;
                return;
            }

            Log.e("книги новые доп.", result);
            previousSize = books.size();
            try {
                JSONArray array = new JSONArray(result);

                for (int i = 0; i < array.length(); i++) {
                    String author = "";
                    // getString returns the text "null" for JSON null, hence the comparisons. For
                    // example, "Ann" and null give "Ann "; null and "Lee" give "Lee"; two empty
                    // names give " ", which falls back to the username.
                    if (!array.getJSONObject(i).getString("first_name").equals("null"))
                        author = author + array.getJSONObject(i).getString("first_name").trim() + " ";
                    if (!array.getJSONObject(i).getString("last_name").equals("null"))
                        author = author + array.getJSONObject(i).getString("last_name").trim();

                    if (author.equals(" ") || author.isEmpty())
                        author = array.getJSONObject(i).getString("username");

                    int authorId = Integer.parseInt(array.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(array.getJSONObject(i).getString("id"));
                    String title = array.getJSONObject(i).getString("title");
                    String avatarUrl = null;
                    String coverUrl = null;

                    String coverThumb = array.getJSONObject(i).getString("cover_thumb");

                    if (!coverThumb.equals("null") && !coverThumb.isEmpty() && !coverThumb.equals(" ")) {
                        coverUrl = serverUrl + "uploads/user_" + authorId + "/covers/" + coverThumb;
                    } else {
                        String coverBig = array.getJSONObject(i).getString("cover");
                        if (!coverBig.equals("null") && !coverBig.isEmpty() && !coverBig.equals(" ")) {
                            coverUrl = serverUrl + "uploads/user_" + authorId + "/covers/" + coverBig;
                        }
                    }

                    String avatar = array.getJSONObject(i).getString("avatar");
                    // The avatar URL follows the same rule under the user's "avatar" folder and
                    // stays null when no usable file name is present.
                    if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" ")) {
                        avatarUrl = serverUrl + "uploads/user_" + authorId + "/avatar/" + avatar;
                    }


                    String authorUsername = array.getJSONObject(i).getString("username");

                    Book t = new Book(bookId, authorId, title, author, authorUsername, avatarUrl, coverUrl);
                    t.setViews(array.getJSONObject(i).getString("views"));
                    t.setComments(array.getJSONObject(i).getString("comments"));
                    t.setCoverUrl(array.getJSONObject(i).getString("likes"));
                    t.setBookmarked(array.getJSONObject(i).getString("is_add_as_bookmark"));
                    t.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                    t.setGenres(array.getJSONObject(i).getString("genres"));

                    //Жанры

                    String[] genre = t.getGenres().split(";");
                    // Indexing starts at 1, so text before the first ";" is ignored. For example,
                    // ";3;7" splits into ["", "3", "7"] and gives the names for 3 and 7 joined by
                    // ", ". A value with no ";" sets no genre names.
                    for (int j = 1; j < genre.length; j++) {
                        if (j == 1) {
                            t.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(genre[j])));
                        } else {
                            t.setGenreNames(t.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(genre[j])));
                        }
                    }

                    // A book whose "age_status" is anything other than "0" is skipped when
                    // hideAgeRestricted is set, unless the compared value matches the stored user id; skipped rows
                    // are counted in hiddenCount to keep the server offset right.
                    if (!t.getAgeStatus().equals("0")) {
                        if (hideAgeRestricted) {


                            // The stored id defaults to "", so when no id is stored, every
                            // age-restricted book is hidden while hideAgeRestricted is set.
                            if (!String.valueOf(t.getUserId()).equals(getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
                                hiddenCount++;
                                continue;
                            }
                        }
                    }
                    books.add(t);
                }

                // The merge runs after this page's rows are appended, so the pro block is inserted
                // in front of the first page's regular books.
                mergeProBooks();

                // The host receives the same list object the fragment and adapter use.
                host.onBooksLoaded(books);

                // After a reload previousSize is 0, so the announced range also covers the pro
                // rows and separators added by the merge.
                adapter.notifyItemRangeInserted(previousSize, books.size() - previousSize);

                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no books are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (books.size() > previousSize) {
                    // The merge also runs here, so a first page cut short by a bad entry still
                    // gets the pro block.
                    mergeProBooks();
                    adapter.notifyItemRangeInserted(previousSize, books.size() - previousSize);
                    loading = false;
                }
            }
        }
    }


    private class ProBooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // The pro request sends no "from" field and has no paging, so each reload asks for the
            // whole pro list.
            Context context = getActivity();
            if (context == null)
                return "";
            // Login id, languages and genre are added under the same conditions as in the regular
            // page request.
            MultipartBody.Builder stringBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            boolean isLogin = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin)
                stringBuilder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));

            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals(""))
                stringBuilder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            if (genre != null) {
                stringBuilder.addFormDataPart("genre", genre);
            }
            Request request = new Request.Builder().url("https://www.booksite.example/api/get_new_books_list_pro")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(stringBuilder.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                Response followersResp = response;
                if (followersResp.code() == 200) {
                    String body = "";
                    if (followersResp.body() != null) {
                        body = followersResp.body().string();
                        followersResp.body().close();
                    }
                    return body;
                } else {
                    Log.e("resp", " \ncode " + followersResp.code());
                    if (followersResp.body() != null) {
                        followersResp.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // No empty check is made. "" fails to parse as a JSON array, the exception is caught
            // and proBooks stays empty, so the merge later inserts nothing.
            Log.e("книги pro доп.", result);
            try {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    String author = "";
                    if (!array.getJSONObject(i).getString("first_name").equals("null"))
                        author = author + array.getJSONObject(i).getString("first_name").trim() + " ";
                    if (!array.getJSONObject(i).getString("last_name").equals("null"))
                        author = author + array.getJSONObject(i).getString("last_name").trim();

                    if (author.equals(" ") || author.isEmpty())
                        author = array.getJSONObject(i).getString("username");

                    int authorId = Integer.parseInt(array.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(array.getJSONObject(i).getString("id"));
                    String title = array.getJSONObject(i).getString("title");
                    String avatarUrl = null;
                    String coverUrl = null;

                    String coverThumb = array.getJSONObject(i).getString("cover_thumb");

                    if (!coverThumb.equals("null") && !coverThumb.isEmpty() && !coverThumb.equals(" ")) {
                        coverUrl = serverUrl + "uploads/user_" + authorId + "/covers/" + coverThumb;
                    } else {
                        String coverBig = array.getJSONObject(i).getString("cover");
                        if (!coverBig.equals("null") && !coverBig.isEmpty() && !coverBig.equals(" ")) {
                            coverUrl = serverUrl + "uploads/user_" + authorId + "/covers/" + coverBig;
                        }
                    }

                    String avatar = array.getJSONObject(i).getString("avatar");
                    if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" ")) {
                        avatarUrl = serverUrl + "uploads/user_" + authorId + "/avatar/" + avatar;
                    }


                    String authorUsername = array.getJSONObject(i).getString("username");

                    Book t = new Book(bookId, authorId, title, author, authorUsername, avatarUrl, coverUrl);
                    t.setViews(array.getJSONObject(i).getString("views"));
                    t.setComments(array.getJSONObject(i).getString("comments"));
                    t.setCoverUrl(array.getJSONObject(i).getString("likes"));
                    t.setBookmarked(array.getJSONObject(i).getString("is_add_as_bookmark"));
                    t.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                    t.setGenres(array.getJSONObject(i).getString("genres"));

                    //Жанры

                    String[] genre = t.getGenres().split(";");
                    for (int j = 1; j < genre.length; j++) {
                        if (j == 1) {
                            t.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(genre[j])));
                        } else {
                            t.setGenreNames(t.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(genre[j])));
                        }
                    }

                    // Pro books go through no age filter and are not counted in hiddenCount.
                    proBooks.add(t);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The regular page is requested whether parsing succeeded or not, which starts the
            // second step of every reload.
            loadNewBooks();
        }
    }


    /**
     * getBooks supplies the list the fragment fills; onBooksLoaded receives that same list after
     * each parsed page.
     */
    public interface BooksHost {
        ArrayList<Book> getBooks();

        void onBooksLoaded(ArrayList<Book> books);
    }
}
