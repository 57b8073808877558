package unnamed;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bravilia.android.objects.Book2;

import java.util.Objects;

/**
 * Books are the same item when their ids match, and unchanged when they were read from the same
 * JSON.
 */
public class CategoryDiffCallback extends DiffUtil.ItemCallback<Book2> {

    @Override
    public boolean areItemsTheSame(@NonNull Book2 oldItem, @NonNull Book2 newItem) {
        return Objects.equals(oldItem.getId(), newItem.getId());
    }

    @Override
    public boolean areContentsTheSame(@NonNull Book2 oldItem, @NonNull Book2 newItem) {
        return Objects.equals(oldItem.getRawJson(), newItem.getRawJson());
    }
}
