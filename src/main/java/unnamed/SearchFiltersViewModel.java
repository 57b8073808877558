/*
 * Holds the filter panel flags and the current paged user results. Callers set the query and
 * callback, then call applyFilters. Each applyFilters call assigns a new LiveData, so observers of
 * the previous searchResults keep the old list and must read the field again.
 */
package unnamed;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.search.ui.SearchViewModel;

/**
 * The user search with its filter panel. The typed query is only kept; applyFilters runs the
 * search, and the panel closes once a load reports its state.
 */
public class SearchFiltersViewModel extends ViewModel {

    public ObservableBoolean filtersVisible = new ObservableBoolean(false);
    public ObservableBoolean queryNotEmpty = new ObservableBoolean(false);
    public LiveData<PagedList<UserProfile2>> searchResults;

    /**
     * The query starts empty, so calling applyFilters before setQuery searches with an empty
     * query.
     */
    private String query = "";
    private SearchViewModel.SearchCallback callback;

    public void setFiltersVisible(boolean visible) {
        filtersVisible.set(visible);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setCallback(SearchViewModel.SearchCallback callback) {
        this.callback = callback;
    }

    public void applyFilters() {
        SearchDataSourceFactory factory = new SearchDataSourceFactory(query);
        factory.setCallback(callback);
        // Pages hold 20 items with no placeholders, so the list grows as pages arrive and holds no
        // null rows.
        searchResults = new LivePagedListBuilder<>(factory, new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build()).build();
        // The callback may be null, in which case the refresh notice is skipped.
        if (callback != null) {
            callback.onRefresh();
        }
    }

    /**
     * Any reported load state closes the panel, whatever the state is.
     */
    public void onLoadStateChanged() {
        setFiltersVisible(false);
    }
}
