/*
 * Lists genres as rows of names and opens a genre screen on tap. Each StringPair holds a code in
 * getFirst and a display name in getSecond. The adapter's type string, fixed at construction,
 * decides which screen every row opens, and the row's code travels in the "genre" extra.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.home.blogsList.BlogsListGenre;
import com.bravilia.android.home.booksList.BooksListGenre;
import com.bravilia.android.home.poemsList.PoemsListGenre;

import java.util.List;

/**
 * Rows of genres, each a pair of genre code (first) and name (second). The type ("book_type",
 * "blog_type" or "poem_type") picks the list a row opens, with the code as its "genre" extra.
 */
public class BlogTypeAdapter extends RecyclerView.Adapter<BlogTypeAdapter.TypeHolder> {

    private List<StringPair> types;
    /**
     * Compared when a row is tapped, not when it is bound, so the same value applies to all rows.
     */
    private String type;

    public BlogTypeAdapter(List<StringPair> types, String type) {
        this.types = types;
        this.type = type;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return types == null ? 0 : types.size();
    }

    @NonNull
    @Override
    public TypeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TypeHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.blog_type_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TypeHolder holder, int position) {
        // The pair is captured per row, so each click sends its own row's code.
        final StringPair genre = types.get(position);
        holder.nameView.setText(genre.getSecond());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Class<?> screen;
                // "book_type" opens BooksListGenre and "poem_type" opens PoemsListGenre. Any other
                // value, including "blog_type", falls to the default and opens BlogsListGenre.
                switch (type) {
                    case "book_type":
                        screen = BooksListGenre.class;
                        break;
                    case "poem_type":
                        screen = PoemsListGenre.class;
                        break;
                    default:
                        screen = BlogsListGenre.class;
                        break;
                }
                // The activity is started from the clicked view's context.
                context.startActivity(new Intent(context, screen).putExtra("genre", genre.getFirst()));
            }
        });
    }

    static class TypeHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        TypeHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.blogTypeAdapterTvName);
        }
    }
}
