package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of the bookmarks_tabs layout. It has the same views and variable as user_all_tabs, so it
 * binds them as AllListGenreBinding does.
 */
public class BookmarksTabsBinding extends AllListGenreBinding {
    public BookmarksTabsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
