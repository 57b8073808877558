/*
 * Builds paging data sources for a search. Each create call makes a new SearchPagingSource from
 * the current query and callback, so setQuery and setSource affect only sources created
 * afterwards.
 */
package unnamed;

import androidx.paging.DataSource;

import com.bravilia.android.objects.Book2;
import com.bravilia.android.search.ui.SearchViewModel;

public class SearchDataSourceFactory2 extends DataSource.Factory<String, Book2> {

    /** 搜索callback */
    private SearchViewModel.SearchCallback source;
    /** query */
    private String query;

    public SearchDataSourceFactory2(String query) {
        this.query = query;
    }

    public SearchViewModel.SearchCallback getSource() {
        return source;
    }

    public String getQuery() {
        return query;
    }

    public void setSource(SearchViewModel.SearchCallback source) {
        this.source = source;
    }

    public void setQuery(String q) {
        this.query = q;
    }

    @Override
    public DataSource create() {
        // source stays null until setSource runs and is passed on as is.
        return new SearchPagingSource(query, source);
    }
}
