/*
 * Points the shared paged API source at the user search endpoint. It passes the "users" key, the
 * query, a UserProfile2 constructor reference and the callback, with no repository.
 */
package unnamed;

import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.search.ui.SearchViewModel;

/**
 * Pages the users found for a query.
 */
public class SearchDataSource extends PagedApiSource<UserProfile2> {

    public SearchDataSource(String query, SearchViewModel.SearchCallback callback) {
        super("https://www.app-backend.example/api/users/search", "users", query, UserProfile2::new, callback, null);
    }
}
