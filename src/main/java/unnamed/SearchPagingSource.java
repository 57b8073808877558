/*
 * Points the shared paged API source at the poem search endpoint. It passes the "poems" key, the
 * query, a Book2 constructor reference and the callback, with no repository.
 */
package unnamed;

import com.bravilia.android.objects.Book2;
import com.bravilia.android.search.ui.SearchViewModel;

/**
 * Pages the poems found for a query.
 */
public class SearchPagingSource extends PagedApiSource<Book2> {

    public SearchPagingSource(String query, SearchViewModel.SearchCallback callback) {
        super("https://www.app-backend.example/api/poems/search", "poems", query, Book2::new, callback, null);
    }
}
