/*
 * Shows a paged list of a year's best books, whose header names the year the server reports.
 * onCreateView reads an optional year argument, sets up the adapter and loads page 1. The scroll
 * listener raises page and calls loadBooks while no load is pending and more pages exist. The
 * callback sets the header once from the response year, builds each Book from the raw entry JSON,
 * shortens its genre line, and appends it. loading, hasMore and page are shared by the listener
 * and the callbacks, and onDestroy cancels the latest request.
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
import com.bravilia.android.objects.BookSummary;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.BookListAdapter;
import unnamed.ResponseCallback;

public class BestBooksYearFragment extends Fragment {
    boolean loading = false, hasMore = false;
    int page = 1;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    LinearLayoutManager layoutManager;
    BookListAdapter adapter;
    ArrayList<ArrayList<Book>> books;
    ApiRequest request;
    /**
     * titlePrefix and subtitle hold the header text. year stays null until the first successful
     * response and marks the header as set. yearArg is the optional year from the fragment
     * arguments and is sent with each request.
     */
    private String titlePrefix, subtitle, year, yearArg;

    // Sets the list header once, using the year reported by the first response
    private void applyYearTitle(String year){
        if (this.year == null) {
            // Null checks keep values that are already set; otherwise the string resources are
            // used.
            if (titlePrefix == null) {
                titlePrefix = getString(R.string.bestBooks);
            }
            if (subtitle == null) {
                subtitle = getString(R.string.readersRate);
            }
            this.year = year;
            // The prefix gets a space and the year appended. Because year is now non-null, later
            // pages skip this block, so the year is never appended twice.
            titlePrefix += " " + this.year;
            adapter.setHeader(titlePrefix, subtitle);
        }
    }

    public void loadBooks(){
        request = new ApiRequest(new ResponseCallback() {

            @Override
            public void onFailure(ApiResponse apiResponse, Call call, String resp) {
                // Undoes the scroll listener's increment only for a pending scroll load; the first
                // load never sets loading, so page stays at 1.
                if (loading) {
                    page = page - 1;
                    loading = false;
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONObject json, ApiResponse resp, Call call, String message) {
                try {
                    // Unlike the other best-books list this also needs "year"; a response without
                    // it adds no books and sets no header.
                    if (json != null && json.has("has_more") && json.has("current_page") && json.has("data") && json.has("year")){
                        hasMore = json.getBoolean("has_more");
                        page = json.getInt("current_page");
                        // The header is set before the entries are parsed, so it appears even if a
                        // later entry throws.
                        applyYearTitle(json.getString("year"));
                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each entry is turned back into JSON text and parsed by BookSummary,
                            // instead of reading fields here.
                            Book book = new Book(new BookSummary(jsonArray.get(i).toString()));
                            // Limits the genre line to 17 characters with trailing spaces
                            // trimmed, the same way as the other best-books list.
                            if (book.getGenreNames().length() > 17) {
                                book.setGenreNames(book.getGenreNames().substring(0, 17).trim());
                            }
                            adapter.addBook(book);
                        }
                        adapter.notifyDataChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.notifyDataChanged();
                }
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
        // With no year argument the request carries only the page, and the header uses whatever
        // year the response names.
        if (yearArg != null) {
            request.addParam("year", yearArg);
        }
        request.load("https://www.books.example/api/best_books_year?page="+page, progressBar, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_list, container, false);
        // Read before loadBooks below, so even the first request includes the year.
        if (getArguments() != null && !getArguments().isEmpty()) {
            yearArg = getArguments().getString("best_books_year");
        }
        recyclerView = view.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        progressBar = view.findViewById(R.id.booksListProgressBar);
        books = new ArrayList<>();
        adapter = new BookListAdapter(books, 3);
        recyclerView.setAdapter(adapter);
        loadBooks();
       recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
           @Override
           public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
               super.onScrolled(recyclerView, dx, dy);
               int visibleItemCount = layoutManager.getChildCount();
               int totalItemCount = layoutManager.getItemCount();
               int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
               // Fires once the last child reaches the end of the list, and only when no load is
               // pending.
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
        // Cancels the pending request so its callback does not run against a destroyed fragment.
        if (request != null) {
            request.cancel();
        }
    }
}
