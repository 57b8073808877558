/*
 * Shows a list of Book objects in a RecyclerView, one top_reading_adapter row per book. Each
 * BookHolder looks up its four views once. onBindViewHolder fills them from the book at that
 * position and loads the cover asynchronously through ImageLoader. It also sets a click listener
 * that starts BookView with that book as the "book" extra. The constructor stores the list
 * reference itself, so a later change to that list shows only after the adapter is notified of it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.objects.Book;

import java.util.ArrayList;

/**
 * The most read books: cover, title, author and the book's description; a row opens the book.
 */
public class TopReadingAdapter extends RecyclerView.Adapter<TopReadingAdapter.BookHolder> {

    private ArrayList<Book> books;

    public TopReadingAdapter(ArrayList<Book> books) {
        this.books = books;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is not asked for a position while
        // books is null.
        return books == null ? 0 : books.size();
    }

    @NonNull
    @Override
    public BookHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; parent only
        // supplies the layout params.
        return new BookHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.top_reading_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BookHolder holder, int position) {
        final Book book = books.get(position);
        // Clearing first stops a recycled holder from showing its previous book's cover while the
        // new one loads.
        holder.coverView.setImageBitmap(null);
        // An empty URI shows book_cover_empty. Covers are cached on disk only. RGB_565 stores 2
        // bytes per pixel instead of the 4 of ARGB_8888 and drops alpha. The options object is
        // built again on every bind.
        ImageLoader.getInstance().displayImage(book.getCover(), holder.coverView,
                new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.book_cover_empty)
                        .cacheInMemory(false).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build());
        holder.titleView.setText(book.getTitle());
        holder.authorView.setText(book.getAuthor());
        holder.summaryView.setText(book.getSummary());
        // The listener is replaced on each bind and captures the final book of this position, not
        // the adapter position at click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // The cast requires Book to implement Parcelable; if it does not, the click throws
                // ClassCastException.
                context.startActivity(new Intent(context, BookView.class).putExtra("book", (Parcelable) book));
            }
        });
    }

    static class BookHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView authorView;
        TextView summaryView;

        /**
         * The view ids are resolved once per inflated row rather than on every bind.
         */
        BookHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.topReadingAdapterIvCover);
            titleView = itemView.findViewById(R.id.topReadingAdapterTvTitle);
            authorView = itemView.findViewById(R.id.topReadingAdapterTvAuthor);
            summaryView = itemView.findViewById(R.id.topReadingAdapterTvSummary);
        }
    }
}
