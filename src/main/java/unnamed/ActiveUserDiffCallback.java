package unnamed;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bravilia.android.objects.UserProfile2;

import java.util.Objects;

/**
 * Users are the same item when their ids match, and unchanged when they were read from the same
 * JSON.
 */
public class ActiveUserDiffCallback extends DiffUtil.ItemCallback<UserProfile2> {

    @Override
    public boolean areItemsTheSame(@NonNull UserProfile2 oldItem, @NonNull UserProfile2 newItem) {
        return Objects.equals(oldItem.getId(), newItem.getId());
    }

    @Override
    public boolean areContentsTheSame(@NonNull UserProfile2 oldItem, @NonNull UserProfile2 newItem) {
        return Objects.equals(oldItem.getJson(), newItem.getJson());
    }
}
