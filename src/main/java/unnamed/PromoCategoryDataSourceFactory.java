/*
 * Returns a new PoemPageDataSource on each create call, so every invalidation of the paged list
 * starts from a fresh source.
 */
package unnamed;

import androidx.paging.DataSource;

import com.bravilia.android.objects.Book2;

public class PromoCategoryDataSourceFactory extends DataSource.Factory<String, Book2> {

    @Override
    public DataSource<String, Book2> create() {
        return new PoemPageDataSource();
    }
}
