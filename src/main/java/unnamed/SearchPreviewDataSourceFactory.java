package unnamed;

import androidx.paging.DataSource;

import com.bravilia.android.objects.UserProfile2;

/**
 * Pages a users list of the API by its path, for example writers/light, reporting the load state
 * to the repository when one is given.
 */
public class SearchPreviewDataSourceFactory extends DataSource.Factory<String, UserProfile2> {

    private final UserRepository repository;
    private final String path;

    public SearchPreviewDataSourceFactory(String path) {
        this(null, path);
    }

    public SearchPreviewDataSourceFactory(UserRepository repository, String path) {
        this.repository = repository;
        this.path = path;
    }

    @Override
    public DataSource<String, UserProfile2> create() {
        return new PagedApiSource<>("https://www.storyhub.example/api/users/" + path, "users", null,
                UserProfile2::new, null, repository);
    }
}
