/*
 * Supplies paging data sources of user profiles keyed by String, each an AuthorUsersDataSource
 * over the given repository and user id.
 */
package unnamed;

import androidx.paging.DataSource;

import com.bravilia.android.objects.UserProfile2;

public class ActiveUsersDataSourceFactory extends DataSource.Factory<String, UserProfile2> {

    private UserRepository repository;
    /**
     * The one-argument constructor leaves this at "0".
     */
    private String userId = "0";
    private AuthorUsersDataSource dataSource;

    public ActiveUsersDataSourceFactory(UserRepository repository) {
        this.repository = repository;
    }

    public ActiveUsersDataSourceFactory(UserRepository repository,String userId){
        this.repository = repository;
        this.userId = userId;

    }


    @Override
    public DataSource create() {
        // Each call makes a new source, which is also kept in dataSource.
        return dataSource = new AuthorUsersDataSource(repository,userId);
    }
}
