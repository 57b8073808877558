/*
 * Each page has one callback field, one LiveData field and one slot of lastQueries, and the
 * mapping is fixed: page 0 uses bookCallback and bookPages, 1 poemCallback and poemPages, 2
 * userCallback and userPages, and 3 blogCallback and blogPages. search builds that page's LiveData
 * from a new factory, records the query, then notifies the callback if one is set. Each setter
 * stores its callback and calls searchAgain, which repeats the stored query. Every search replaces
 * the LiveData object, so an observer of the old one sees no new results.
 */
package com.bravilia.android.search.ui;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.bravilia.android.objects.Book2;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.BookSummary;
import com.bravilia.android.objects.UserProfile2;

import unnamed.LoadState;
import unnamed.PagedApiSource;
import unnamed.SearchBlogDataSource;
import unnamed.SearchDataSourceFactory;
import unnamed.SearchDataSourceFactory2;

/**
 * Searches one tab of SearchActivity at a time: page 0 users, 1 books, 2 poems, 3 blogs. Each
 * search builds that tab's paged results and tells the tab's callback: onLoadingChanged(true) for
 * an empty query (the tab shows its promo block), otherwise onLoadingChanged(false) and then
 * onRefresh, after which the tab observes the new pages. The last query of each page is kept and
 * run again when that page's callback is set, so a search made before its tab exists still runs.
 */
public class SearchViewModel extends ViewModel {

    public ObservableBoolean loading = new ObservableBoolean(false);

    public LiveData<PagedList<UserProfile2>> bookPages;
    public LiveData<PagedList<BookSummary>> poemPages;
    public LiveData<PagedList<Book2>> userPages;
    public LiveData<PagedList<BookDetail>> blogPages;

    private SearchCallback bookCallback;
    private SearchCallback poemCallback;
    private SearchCallback userCallback;
    private SearchCallback blogCallback;

    /**
     * Indexed by page number. A null slot means that page was never searched, so searchAgain does
     * nothing for it.
     */
    private final String[] lastQueries = new String[4];

    /**
     * Loads 20 items per page without placeholders, so the list holds only items already loaded.
     */
    private final PagedList.Config config = new PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(20)
            .build();

    /**
     * The callback is read at call time and handed to the data source, so a source built before
     * its callback is set holds null until the setter's rerun replaces it. With a callback set,
     * query must not be null, since isEmpty is called on it.
     */
    public void search(final String query, int page) {
        SearchCallback callback;
        switch (page) {
            case 0:
                SearchDataSourceFactory users = new SearchDataSourceFactory(query);
                users.setCallback(callback = bookCallback);
                bookPages = new LivePagedListBuilder<>(users, config).build();
                break;
            case 1:
                final SearchCallback books = callback = poemCallback;
                // The anonymous factory captures query and the callback, so every DataSource it
                // creates after an invalidation repeats the same search.
                poemPages = new LivePagedListBuilder<>(new DataSource.Factory<String, BookSummary>() {
                    @Override
                    public DataSource<String, BookSummary> create() {
                        return new PagedApiSource<>("https://www.app-backend.example/api/books/search", "books", query,
                                BookSummary::new, books, null);
                    }
                }, config).build();
                break;
            case 2:
                SearchDataSourceFactory2 poems = new SearchDataSourceFactory2(query);
                poems.setSource(callback = userCallback);
                userPages = new LivePagedListBuilder<>(poems, config).build();
                break;
            case 3:
                final SearchCallback blogs = callback = blogCallback;
                blogPages = new LivePagedListBuilder<>(new DataSource.Factory<String, BookDetail>() {
                    @Override
                    public DataSource<String, BookDetail> create() {
                        return new SearchBlogDataSource(query, blogs);
                    }
                }, config).build();
                break;
            // A page outside 0..3 returns before lastQueries is touched, so the four-slot array is
            // never indexed out of range.
            default:
                return;
        }
        lastQueries[page] = query;
        if (callback != null) {
            // Example: search("", 3) with a callback set calls only onLoadingChanged(true);
            // search("poe", 3) calls onLoadingChanged(false) and then onRefresh.
            callback.onLoadingChanged(query.isEmpty());
            if (!query.isEmpty()) {
                callback.onRefresh();
            }
        }
    }

    /**
     * Example: search("cat", 0) made before this runs builds bookPages with a null callback and
     * stores "cat". This setter then runs "cat" again, and the new callback gets
     * onLoadingChanged(false) and onRefresh.
     */
    public void setBookCallback(SearchCallback callback) {
        bookCallback = callback;
        searchAgain(0);
    }

    public void setPoemCallback(SearchCallback callback) {
        poemCallback = callback;
        searchAgain(1);
    }

    public void setUserCallback(SearchCallback callback) {
        userCallback = callback;
        searchAgain(2);
    }

    public void setBlogCallback(SearchCallback callback) {
        blogCallback = callback;
        searchAgain(3);
    }

    private void searchAgain(int page) {
        if (lastQueries[page] != null) {
            search(lastQueries[page], page);
        }
    }

    /**
     * The hooks a tab implements: onRefresh and onItemUpdated are required, and the other two
     * default to doing nothing.
     */
    public static abstract class SearchCallback {

        public void onLoadingChanged(boolean isLoading) {
        }

        public abstract void onRefresh();

        public abstract void onItemUpdated(LoadState state, int numberOfItems);

        public void onItemsUpdated(LoadState state) {
        }
    }
}
