/*
 * Gives the paging library a new PromotionBooksDataSource each time it asks, such as after an
 * invalidation.
 */
package unnamed;

import androidx.paging.DataSource;

import com.bravilia.android.objects.BookSummary;

public class PromoListDataSourceFactory extends DataSource.Factory<String, BookSummary> {

    @Override
    public DataSource<String, BookSummary> create() {
        return new PromotionBooksDataSource();
    }
}
