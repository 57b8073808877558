package unnamed;

import androidx.paging.DataSource;

import com.bravilia.android.objects.BookDetail;

/**
 * All blogs: the blog search with an empty query.
 */
public class PromoDataSourceFactory extends DataSource.Factory<String, BookDetail> {

    @Override
    public DataSource<String, BookDetail> create() {
        return new SearchBlogDataSource("", null);
    }
}
