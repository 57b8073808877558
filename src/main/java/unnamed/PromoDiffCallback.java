package unnamed;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bravilia.android.objects.BookDetail;

import java.util.Objects;

/**
 * Blogs are the same item when their ids match, and unchanged when they were read from the same
 * JSON.
 */
public class PromoDiffCallback extends DiffUtil.ItemCallback<BookDetail> {

    @Override
    public boolean areItemsTheSame(@NonNull BookDetail oldItem, @NonNull BookDetail newItem) {
        return Objects.equals(oldItem.getId(), newItem.getId());
    }

    @Override
    public boolean areContentsTheSame(@NonNull BookDetail oldItem, @NonNull BookDetail newItem) {
        return Objects.equals(oldItem.getJson(), newItem.getJson());
    }
}
