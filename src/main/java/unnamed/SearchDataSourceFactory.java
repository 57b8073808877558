/*
 * Creates paging data sources of user profiles for a search query, passing the current query and
 * callback to each new SearchDataSource.
 */
package unnamed;

import androidx.paging.DataSource;

import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.search.ui.SearchViewModel;

public class SearchDataSourceFactory extends DataSource.Factory<String, UserProfile2> {
    private String query;
    private SearchViewModel.SearchCallback callback;

    public SearchDataSourceFactory(String query) {
        this.query = query;
    }

    public SearchViewModel.SearchCallback getCallback() {
        return callback;
    }

    public String getQuery() {
        return query;
    }
     public void setCallback(SearchViewModel.SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public DataSource create() {
        // Reads query and callback at creation time, so setQuery() and setCallback() take effect
        // only for sources created later.
        return new SearchDataSource(query,callback);
    }

    public void setQuery(String query){
        this.query = query;
    }
}
