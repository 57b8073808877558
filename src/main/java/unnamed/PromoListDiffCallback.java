package unnamed;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bravilia.android.objects.BookSummary;

import java.util.Objects;

/**
 * Books are the same item when their ids match, and unchanged when they were read from the same
 * JSON.
 */
public class PromoListDiffCallback extends DiffUtil.ItemCallback<BookSummary> {

    @Override
    public boolean areItemsTheSame(@NonNull BookSummary oldItem, @NonNull BookSummary newItem) {
        return Objects.equals(oldItem.getId(), newItem.getId());
    }

    @Override
    public boolean areContentsTheSame(@NonNull BookSummary oldItem, @NonNull BookSummary newItem) {
        return Objects.equals(oldItem.getJson(), newItem.getJson());
    }
}
