package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of the blogs_list_genre layout. It has the same views and variable as books_list_genre,
 * so it binds them as BooksListGenreBinding does.
 */
public class BlogsListGenreBinding extends BooksListGenreBinding {
    public BlogsListGenreBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
