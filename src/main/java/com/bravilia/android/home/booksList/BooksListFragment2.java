/*
 * Shows a paged list of books in a RecyclerView, ordered as promotion pages first, then one block
 * of pro books, then ordinary new books. loadNextPage picks the source: promotion pages through
 * ApiRequest while the page tracker reports more, then a pro fetch whose task chains into an
 * ordinary fetch, then ordinary pages by offset on each later scroll to the end. Every result is
 * appended to the shared books list, insertSeparators places header rows and the pro block, and
 * the adapter is told the inserted range. The loading flag, set in loadNextPage and cleared by
 * most response paths, keeps the scroll listener from starting a second load. resetList, run at
 * view creation and on pull to refresh, cancels pending work and zeroes every counter.
 */
package com.bravilia.android.home.booksList;

import static android.content.Context.MODE_PRIVATE;

import android.os.AsyncTask;
import android.os.Bundle;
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
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.BookSummary;
import com.bravilia.android.objects.Paginate;
import com.bravilia.android.support.ConnectivityChecker;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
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
import unnamed.BookGenreResolver;
import unnamed.BookListAdapter2;
import unnamed.ResponseCallback;

/**
 * All list state lives in fields shared by the scroll listener, the promotion callback and the
 * onPostExecute methods of the two AsyncTasks, which run on the main thread.
 */
public class BooksListFragment2 extends Fragment {
    /**
     * Prefix for cover and avatar URLs; it is set in onCreateView before the first load starts.
     */
    String baseUrl;
    /**
     * When true, ordinary books with an age status other than "0" from other users are left out of
     * the list.
     */
    boolean hideAgeRestricted;
    /**
     * Counts ordinary books added to the list. Its sum with ownBookCount is the "from" offset of
     * the next ordinary request.
     */
    int loadedCount;
    /**
     * Counts ordinary books skipped by the age filter, so skipped books still move the server
     * offset forward. Example: a page of 10 with 3 skipped adds 7 and 3, and the next offset grows
     * by 10.
     */
    int ownBookCount;
    /**
     * Label passed to the adapter as its filter: the tab string, or the genre name when a genre
     * argument is given.
     */
    String title;
    /**
     * Null when no "genre" argument is given; then no genre is sent on any request, and the
     * promotion place is "top_popular_new".
     */
    String genre;
    /**
     * Rows shown by the adapter, mixing real books with separator Books. Every change to it is
     * followed by a notify call with matching positions.
     */
    ArrayList<Book> books;
    /**
     * Pro results held until insertSeparators merges them after the next ordinary page arrives.
     */
    ArrayList<Book> proBooks;
    RecyclerView booksRecyclerView;
    /**
     * List size before the latest append; it is the start of the range passed to
     * notifyItemRangeInserted.
     */
    int booksCountBefore;
    BookListAdapter2 booksAdapter;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;
    /**
     * Set by loadNextPage and checked by the scroll listener so that only one load runs at a time.
     */
    boolean loading;
    /**
     * Paging state for promotion pages only. readJson updates it from each promotion reply, and
     * getNextPage supplies the page parameter.
     */
    Paginate pageTracker;
    /**
     * Task handles are kept so cancelLoads and restarts can cancel them.
     */
    NewBooksTask newBooksTask;
    NewBooksProTask proBooksTask;
    ApiRequest promotionRequest;
    /**
     * Position just past the usual separator, computed in insertSeparators.
     */
    int usualSeparatorIndex;
    /**
     * Rows in the promotion block, counting its separator once that is added. It is also the
     * insert position of the pro block.
     */
    int promotionCount;
    /**
     * Rows in the pro block, its separator included.
     */
    int proCount;
    /**
     * Set when promotion pages run out. It routes loadNextPage to the pro fetch and makes
     * insertSeparators place the pro block.
     */
    boolean proPending;
    /**
     * Lets insertSeparators add the promotion header only on its first call after a reset.
     */
    boolean firstPage;

    /**
     * Sets defaults only; resetList sets the counters again when the view is created.
     */
    public BooksListFragment2() {
        pageTracker = new Paginate();
        loading = false;
        title = "";
        promotionCount = 0;
        proPending = false;
        firstPage = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_books_list_with_reload, container, false);
        booksRecyclerView = rootView.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(GlobalApplication.getAppContext().getApplicationContext());
        booksRecyclerView.setLayoutManager(layoutManager);

        // Read once per view creation, so a change of this setting only applies after the view is
        // recreated.
        hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(new WeakReference<>(GlobalApplication.getAppContext().getApplicationContext()));
        baseUrl = "https://www.reader-platform.example/";

        progressBar = rootView.findViewById(R.id.booksListProgressBar);

        books = new ArrayList<>();
        proBooks = new ArrayList<>();
        title = getString(R.string.bookListTabNew);
        // Without arguments, genre keeps its null default and the list is not filtered by genre.
        if (getArguments() != null && !getArguments().isEmpty()) {
            genre = getArguments().getString("genre");
            title = getString(BookGenreResolver.resolve(genre));
        }

        // The adapter must exist before resetList runs below, because resetList notifies it.
        booksAdapter = new BookListAdapter2(books, getActivity());
        booksRecyclerView.setAdapter(booksAdapter);
        booksAdapter.setFilter(title);

        refreshLayout = rootView.findViewById(R.id.listSwipeRefresh);
        // Pull to refresh rebuilds the list from scratch. The spinner is turned off by the
        // response handlers.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetList();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue, R.color.charcoal_grey, R.color.dark_sky_blue);

        // Starts the first load, before the scroll listener is attached.
        resetList();

        booksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: 5 children visible, the first at position 15, and 20 items in total
                // gives 20 >= 20, so the next page loads.
                int visibleItems = layoutManager.getChildCount();
                int totalItems = layoutManager.getItemCount();
                int firstItem = layoutManager.findFirstVisibleItemPosition();

                if (!loading && (visibleItems + firstItem) >= totalItems) {
                    loadNextPage();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(false) lets a running request finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so no result reaches the destroyed views.
        cancelLoads();
    }

    /**
     * Stops every outstanding fetch. The tasks are cancelled without interrupting their threads.
     */
    private void cancelLoads() {
        if(newBooksTask != null)
            newBooksTask.cancel(false);
        if(proBooksTask != null)
            proBooksTask.cancel(false);
        if(promotionRequest != null)
            promotionRequest.cancel();
    }

    /**
     * Cancelling the earlier task means only the newest ordinary fetch delivers a result.
     */
    private void loadNewBooks() {

        if(newBooksTask != null)
            newBooksTask.cancel(false);
        newBooksTask = new NewBooksTask();
        newBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void loadProBooks() {

        // Emptied first so the pro block holds only the reply of this fetch.
        proBooks.clear();
        if(proBooksTask != null)
            proBooksTask.cancel(false);
        proBooksTask = new NewBooksProTask();
        proBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The order of the branches fixes the list order: promotion pages while the tracker has more,
     * then the pro block once, then ordinary pages.
     */
    private void loadNextPage() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        if(pageTracker.isHasMore())
            loadPromotionBooks();
        else if (proPending)
            loadProBooks();
        else
            loadNewBooks();
    }

    private void loadPromotionBooks() {
        promotionRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json, ApiResponse response, Call call, String responseBody) {
                try {
                    // Flags are cleared before parsing, so a parse failure below still lets the
                    // next scroll retry.
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);

                    JsonObject jsonObject = new JsonParser().parse(responseBody)
                            .getAsJsonObject().getAsJsonObject("data");
                    // Reads the paging state from the "data" object before the books, so isHasMore
                    // below reflects this reply.
                    pageTracker.readJson(jsonObject);

                    JsonArray books = jsonObject.getAsJsonArray("books");
                    // Captured before appending. On the first page the list is empty, so the
                    // promotion separator inserted at index 0 falls inside the notified range.
                    booksCountBefore = BooksListFragment2.this.books.size();

                    for (int i = 0; i < books.size(); i++) {
                        // promotionCount counts each promoted book, so the pro block later goes in
                        // right after them.
                        promotionCount++;
                        BooksListFragment2.this.books.add(new Book(new BookSummary(books.get(i).getAsJsonObject())));
                    }

                    // proPending is still false at this point, so only the promotion header can be
                    // added here.
                    insertSeparators();
                    booksAdapter.notifyItemRangeInserted(booksCountBefore, BooksListFragment2.this.books.size() - booksCountBefore);

                    //ordering promotion pages first, then pro pages, and only after it - other pages
                    if(!pageTracker.isHasMore()) {
                        // Setting proPending before loadNextPage sends it to the pro branch.
                        // loadNextPage also sets loading again, which keeps scrolling from loading
                        // during the pro fetch and the ordinary fetch that follows.
                        proPending = true;
                        loadNextPage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String responseString) {
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                loading = false;
            }
        });

        // The language is sent only when the stored "languages_content" setting is not empty.
        if(!GlobalApplication.getAppContext()
                .getSharedPreferences("settings", MODE_PRIVATE)
                .getString("languages_content", "").equals(""))
            promotionRequest.addParam("lang", GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("languages_content", ""));
        // A genre switches the promotion place to the genre ranking; without one the general
        // new-books place is used.
        if(genre != null) {
            promotionRequest.addParam("genre", genre);
            promotionRequest.addParam("promotion_place", "top_in_genres");
        }
        else {
            promotionRequest.addParam("promotion_place", "top_popular_new");
        }
        promotionRequest.addParam("order", "desc");

        // The page number comes from the tracker, which the previous reply advanced through
        // readJson.
        promotionRequest.send("https://www.reader-platform.example/api/get_promotion_books?page=" + pageTracker.getNextPage(), progressBar, getActivity());
    }

    /**
     * Returns the list to its starting state and loads the first page again.
     */
    private void resetList() {
        cancelLoads();
        // Notified before the clear so that the removed count is the old size.
        if(booksAdapter != null) booksAdapter.notifyItemRangeRemoved(0, books.size());
        books.clear();
        proBooks.clear();
        usualSeparatorIndex = 0;
        promotionCount = 0;
        loadedCount = 0;
        ownBookCount = 0;
        proPending = false;
        firstPage = true;
        proCount = 0;

        // A fresh tracker makes promotion paging start again from its first page.
        pageTracker = new Paginate();
        loadNextPage();
    }

    /**
     * Rebuilds the block headers around what is already in the list. Worked example: 3 promoted
     * books on the first page put a promotion separator at index 0 and raise promotionCount to 4.
     * With 2 pro books, they are inserted at indices 4 and 5, in the order received. The pro
     * separator then goes at 4, making proCount 3. The usual separator goes
     * at 4 + 3 = 7, and usualSeparatorIndex becomes 8.
     */
    private void insertSeparators() {
        // Runs on the first call, whichever source supplied the first page. If that page brought
        // no promoted books, promotionCount stays 0 and no promotion header is added.
        if(firstPage) {
            if(promotionCount != 0){
                Book promotionSeparator = new Book();
                promotionSeparator.setViewType("TYPES_LIST_ADAPTER_PROMOTION_SEPARATOR");
                books.add(0, promotionSeparator);
                promotionCount++;
            }
            firstPage = false;
        }
        // The pro block is placed only once, on the first ordinary page after promotion pages ran
        // out.
        if(proPending) {
            if(proBooks.size() != 0) {
                for(int i = 0; i < proBooks.size(); i++) {
                    books.add(promotionCount + i, proBooks.get(i));
                    proCount++;
                }

                Book proSeparator = new Book();
                proSeparator.setViewType("TYPES_LIST_ADAPTER_PRO_SEPARATOR");
                // The header goes in at promotionCount, which pushes the pro books just inserted
                // down by one.
                books.add(promotionCount, proSeparator);
                proCount++;
            }

            // The usual header is added only when some block sits above the ordinary books.
            if(proCount != 0 || promotionCount != 0) {
                Book usual_separator = new Book();
                usual_separator.setViewType("TYPES_LIST_ADAPTER_USUAL_SEPARATOR");
                books.add(promotionCount + proCount, usual_separator);
            }
            usualSeparatorIndex = promotionCount + proCount + 1;
            // Cleared so that later ordinary pages are only appended.
            proPending = false;
        }
    }

    /**
     * Accessor pair for a host that holds a book list.
     */
    public interface BooksListHost{
        ArrayList<Book> getBooks();
        void setBooks(ArrayList<Book> books);
    }

    /**
     * Fetches one page of ordinary books. doInBackground returns the reply body, or "" on a
     * non-200 status, an IOException or a missing body; onPostExecute appends the parsed books.
     */
    private class NewBooksTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(loadedCount + ownBookCount));

            boolean isLogin = GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin)
                builder.addFormDataPart("login_user_id", GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            if (!GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", "").equals(""))
                builder.addFormDataPart("languages", GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", ""));

            if(genre != null) {
                builder.addFormDataPart("genre", genre);
            }

            // The later post call replaces the empty body set by method, so the form is what gets
            // sent.
            Request request = new Request.Builder()
                    .url("https://www.reader-platform.example/api/get_new_books_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() != 200) {
                    if(response.body() != null)response.body().close();
                    return "";
                }

                String body = "";
                if(response.body() != null) {
                    body = response.body().string();
                    response.body().close();
                }

                return body;

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // The refresh spinner stops on every result, failed or not.
            refreshLayout.setRefreshing(false);
            // On an empty result loading is cleared so the next scroll retries. If proPending is
            // still set, that retry goes through loadProBooks again.
            if(s.isEmpty()) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                return;
            }

            progressBar.setVisibility(View.GONE);
            booksCountBefore = books.size();
            try {
                String authorName, userId;
                JSONArray newBooksList = new JSONArray(s);
                String[] genres;
                for (int i = 0; i < newBooksList.length(); i++) {
                    // Example: first "Ann" with last "null" gives "Ann ". Both "null" gives "",
                    // and a blank first name with last "null" gives " "; either case falls back to
                    // the username.
                    authorName = "";
                    if (!newBooksList.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = newBooksList.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!newBooksList.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName = authorName + newBooksList.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = newBooksList.getJSONObject(i).getString("username");
                    }
                    int run = Integer.parseInt(newBooksList.getJSONObject(i).getString("user_id"));
                    int id = Integer.parseInt(newBooksList.getJSONObject(i).getString("id"));
                    String bookTitle = newBooksList.getJSONObject(i).getString("title");


                    String cover_thumb = newBooksList.getJSONObject(i).getString("cover_thumb");
                    String coverUrl;
                    // The thumbnail is preferred, then the full cover, else no URL. "null", empty
                    // and a single space all count as missing. Example: user_id 42 with thumb
                    // "a.jpg" gives baseUrl + "uploads/user_42/covers/a.jpg".
                    if (!cover_thumb.equals("null") && !cover_thumb.isEmpty() && !cover_thumb.equals(" ")) {
                        coverUrl = baseUrl + "uploads/user_" + run + "/covers/" + cover_thumb;
                    } else {
                        String cover = newBooksList.getJSONObject(i).getString("cover");
                        if (!cover.equals("null") && !cover.isEmpty() && !cover.equals(" ")) {
                            coverUrl = baseUrl + "uploads/user_" + run + "/covers/" + cover;
                        } else {
                            coverUrl = null;
                        }
                    }


                    String userIconUrl;
                    String userIcon = newBooksList.getJSONObject(i).getString("avatar");
                    // The avatar uses the same missing-value test and goes under "avatar/" in the
                    // same user folder.
                    if (!userIcon.equals("null") && !userIcon.isEmpty() && !userIcon.equals(" ")) {
                        userIconUrl = baseUrl + "uploads/user_" + run + "/avatar/" + userIcon;
                    } else {
                        userIconUrl = null;
                    }


                    userId = newBooksList.getJSONObject(i).getString("username");

                    Book newBook = new Book(id, run, bookTitle, authorName, userId, userIconUrl, coverUrl);
                    newBook.setViews(newBooksList.getJSONObject(i).getString("views"));
                    newBook.setComments(newBooksList.getJSONObject(i).getString("comments"));
                    newBook.setCoverUrl(newBooksList.getJSONObject(i).getString("likes"));
                    newBook.setBookmarked(newBooksList.getJSONObject(i).getString("is_add_as_bookmark"));
                    newBook.setAgeStatus(newBooksList.getJSONObject(i).getString("age_status"));
                    newBook.setGenres(newBooksList.getJSONObject(i).getString("genres"));
                    // The loop starts at index 1, so element 0 of the split is skipped. Example:
                    // ";a;b" splits into "", "a", "b", and the resolved names of a and b are
                    // joined with ", ".
                    genres = newBook.getGenres().split(";");
                    for (int j = 1; j < genres.length; j++) {
                        if (j == 1) {
                            newBook.setGenreNames(getResources().getString(BookGenreResolver.resolve(genres[j])));
                        } else {
                            newBook.setGenreNames(newBook.getGenreNames() + ", " + getResources().getString(BookGenreResolver.resolve(genres[j])));
                        }
                    }
                    // A book is skipped only when all three hold: its age status is not "0",
                    // hiding is on, and its user id differs from the stored "id".
                    if (!newBook.getAgeStatus().equals("0") && hideAgeRestricted && !String.valueOf(newBook.getUserId()).equals(GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                        ownBookCount++;
                    } else {
                        books.add(newBook);
                        loadedCount++;
                    }

                }

                // The pro block goes in at promotionCount, which equals booksCountBefore on the
                // first ordinary page, so every row from booksCountBefore on is new.
                insertSeparators();
                booksAdapter.notifyItemRangeInserted(booksCountBefore, books.size() - booksCountBefore);

                loading = false;
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no books are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (books.size() > booksCountBefore) {
                    insertSeparators();
                    booksAdapter.notifyItemRangeInserted(booksCountBefore, books.size() - booksCountBefore);
                    loading = false;
                }
            }


        }
    }

    /**
     * Fetches the whole pro block in one request, without a "from" offset, and then always hands
     * off to the ordinary fetch.
     */
    private class NewBooksProTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            boolean isLogin = GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin)
                builder.addFormDataPart("login_user_id", GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            if (!GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", "").equals(""))
                builder.addFormDataPart("languages", GlobalApplication.getAppContext().getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", ""));

            if (genre != null) {
                builder.addFormDataPart("genre", genre);
            }

            Request request = new Request.Builder()
                    .url("https://www.reader-platform.example/api/get_new_books_list_pro")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();

            try {

                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() != 200) {
                    if (response.body() != null) response.body().close();
                    return "";
                }

                String responseBody = "";
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }

                return responseBody;

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty or malformed reply throws here and stops parsing. Books parsed before that
            // point stay in proBooks.
            try {
                String authorName, userId;
                JSONArray newBooksList = new JSONArray(s);
                for (int i = 0; i < newBooksList.length(); i++) {
                    authorName = "";
                    if (!newBooksList.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = newBooksList.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!newBooksList.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName = authorName + newBooksList.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = newBooksList.getJSONObject(i).getString("username");
                    }
                    int run = Integer.parseInt(newBooksList.getJSONObject(i).getString("user_id"));
                    int id = Integer.parseInt(newBooksList.getJSONObject(i).getString("id"));
                    String bookTitle = newBooksList.getJSONObject(i).getString("title");



                    String cover_thumb = newBooksList.getJSONObject(i).getString("cover_thumb");
                    String coverUrl;
                    if (!cover_thumb.equals("null") && !cover_thumb.isEmpty() && !cover_thumb.equals(" ")) {
                        coverUrl = baseUrl + "uploads/user_" + run + "/covers/" + cover_thumb;
                    } else {
                        String cover = newBooksList.getJSONObject(i).getString("cover");
                        if (!cover.equals("null") && !cover.isEmpty() && !cover.equals(" ")) {
                            coverUrl = baseUrl + "uploads/user_" + run + "/covers/" + cover;
                        } else {
                            coverUrl = null;
                        }
                    }


                    String userIconUrl;
                    String userIcon = newBooksList.getJSONObject(i).getString("avatar");
                    if (!userIcon.equals("null") && !userIcon.isEmpty() && !userIcon.equals(" ")) {
                        userIconUrl = baseUrl + "uploads/user_" + run + "/avatar/" + userIcon;
                    } else {
                        userIconUrl = null;
                    }


                    userId = newBooksList.getJSONObject(i).getString("username");

                    Book newBook = new Book(id, run, bookTitle, authorName, userId, userIconUrl, coverUrl);
                    newBook.setViews(newBooksList.getJSONObject(i).getString("views"));
                    newBook.setComments(newBooksList.getJSONObject(i).getString("comments"));
                    newBook.setCoverUrl(newBooksList.getJSONObject(i).getString("likes"));
                    newBook.setBookmarked(newBooksList.getJSONObject(i).getString("is_add_as_bookmark"));
                    newBook.setAgeStatus(newBooksList.getJSONObject(i).getString("age_status"));
                    newBook.setGenres(newBooksList.getJSONObject(i).getString("genres"));
                    String[] genres = newBook.getGenres().split(";");
                    for (int j = 1; j < genres.length; j++) {
                        if (j == 1) {
                            newBook.setGenreNames(getResources().getString(BookGenreResolver.resolve(genres[j])));
                        } else {
                            newBook.setGenreNames(newBook.getGenreNames() + ", " + getResources().getString(BookGenreResolver.resolve(genres[j])));
                        }
                    }
                    // Pro books pass no age filter. They wait in proBooks until insertSeparators
                    // places them.
                    proBooks.add(newBook);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even after a failure. loading stays true from loadNextPage until the ordinary
            // task finishes.
            loadNewBooks();

        }
    }
}
