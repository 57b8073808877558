/*
 * Shows a paged list of best books from one fixed endpoint and fetches the next page when the user
 * scrolls to the end. onCreateView builds the adapter and loads page 1. The scroll listener raises
 * page and calls loadBooks only when no load is pending and the last response reported more pages.
 * The callback turns each entry into a Book with a cover URL and genre names, appends it to the
 * adapter, and clears the loading flag. loading, hasMore and page are shared by the listener and
 * the callbacks, and onDestroy cancels the most recent request.
 */
package com.bravilia.android.home.booksList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.Book;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.BookGenreResolver;
import unnamed.BookListAdapter;
import unnamed.ResponseCallback;

public class BestBooks2018Fragment extends Fragment {
    /**
     * loading stops a second page request while one is pending. hasMore starts false, so scroll
     * paging stays off until a successful response reports more pages.
     */
    boolean loading = false, hasMore = false;
    /**
     * Raised by the scroll listener before a request; on success it is replaced by the server's
     * current_page.
     */
    int page = 1;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    LinearLayoutManager layoutManager;
    BookListAdapter adapter;
    ArrayList<ArrayList<Book>> books;
    ApiRequest request;

    public void loadBooks(){
        // Each call replaces request, so onDestroy can cancel only the latest one.
        request = new ApiRequest(new ResponseCallback() {

            @Override
            public void onFailure(ApiResponse apiResponse, Call call, String resp) {
                // Undoes the scroll listener's increment only for a pending scroll load. For
                // example, a failed page 3 sets page back to 2, so the next scroll asks for 3
                // again. The first load from onCreateView never sets loading, so its page stays at
                // 1.
                if (loading) {
                    page = page - 1;
                    loading = false;
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONObject json, ApiResponse resp, Call call, String message) {
                try {
                    // A response missing any of these keys adds nothing. The flag reset and
                    // progress-bar hiding below still run.
                    if (json != null && json.has("has_more") && json.has("current_page") && json.has("data")){
                        hasMore = json.getBoolean("has_more");
                        page = json.getInt("current_page");
                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                            int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                            // coverLink starts as the upload prefix; the user id, "/covers/" and a
                            // file name are appended to it. cover_thumb wins over cover. The text
                            // "null", an empty string or a single space counts as absent, and if
                            // both are absent the URL is null.
                            String coverLink = "https://www.books.example/uploads/user_", coverThumb = jsonArray.getJSONObject(i).getString("cover_thumb");
                            if (!coverThumb.equals("null") && !coverThumb.isEmpty() && !coverThumb.equals(" ")){
                                coverLink += userId + "/covers/" + coverThumb;
                            } else {
                                String cover = jsonArray.getJSONObject(i).getString("cover");
                                if (!cover.equals("null") && !cover.isEmpty() && !cover.equals(" ")) {
                                    coverLink += userId + "/covers/"+cover;
                                } else {
                                    coverLink = null;
                                }
                            }
                            String genresString = jsonArray.getJSONObject(i).getString("genres");
                            Book book = new Book();
                            book.setUserId(userId);
                            book.setBookId(bookId);
                            book.setCoverUrl(coverLink);
                            book.setGenres(genresString);
                            // The split is on ";" and the loop starts at index 1, so the segment
                            // before the first ";" is never shown. For example, ";2;5" gives the
                            // resolved names for "2" and "5" joined by ", ".
                            String[] genres = book.getGenres().split(";");
                            for (int j = 1; j < genres.length; j++) {
                                if (j == 1) {
                                    book.setGenreNames(getResources().getString(BookGenreResolver.resolve(genres[j])));
                                } else {
                                    book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.resolve(genres[j])));
                                }
                            }
                            // Caps the genre line at 17 characters, then trims whitespace, so the
                            // result can be shorter than 17.
                            if (book.getGenreNames().length() > 17) {
                                book.setGenreNames(book.getGenreNames().substring(0, 17).trim());
                            }
                            adapter.addBook(book);
                        }
                        // The adapter is refreshed once per page, after all entries are added.
                        adapter.notifyDataChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error, books added before the bad entry stay in the list and are
                    // still shown.
                    adapter.notifyDataChanged();
                }
                // Runs after success and after a parse error, so scrolling can start the next page
                // again.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
        // The page number goes in the query. The progress bar and activity are handed to the
        // request.
        request.load("https://www.books.example/api/best_books_2018?page="+page, progressBar, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_list, container, false);
        recyclerView = view.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        progressBar = view.findViewById(R.id.booksListProgressBar);
        books = new ArrayList<>();
        adapter = new BookListAdapter(books, 3);
        adapter.setHeader(getString(R.string.bestBooks2018), getString(R.string.readersRate));
        recyclerView.setAdapter(adapter);
        loadBooks();
       recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
           @Override
           public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
               super.onScrolled(recyclerView, dx, dy);
               int visibleItemCount = layoutManager.getChildCount();
               int totalItemCount = layoutManager.getItemCount();
               int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
               // Fires once the last child reaches the end of the list. For example, first visible
               // 10 plus 6 children is at least 16 items.
               if (!loading && firstVisibleItem + visibleItemCount >= (totalItemCount)) {
                   if (hasMore) {
                       loading = true;
                       progressBar.setVisibility(View.VISIBLE);
                       page = page + 1;
                       loadBooks();
                   }
               }
           }
       });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the pending request on destroy keeps its callback from touching this
        // fragment's views afterwards.
        if (request != null) {
            request.cancel();
        }
    }
}
