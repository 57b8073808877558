/*
 * Shows books in one of two modes chosen by the constructor. In list mode each item is one cover
 * with its author. In grid mode an optional header is followed by rows of up to columns books,
 * each with its genre names. The mode is told apart by whether books is null, and addBook builds
 * the rows. Every cell loads its cover through Universal Image Loader and opens BookView with the
 * book when clicked.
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
import android.widget.LinearLayout;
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
 * Book covers with their titles, each opening the book. Built with a list it shows one cover per
 * item under its author; built with rows and a column count it shows a header and then the books
 * in rows of that many, under their genres, filled through addBook.
 */
public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_BOOK = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ROW = 2;

    /**
     * Set only in list mode; in grid mode it stays null and rows is used instead.
     */
    private ArrayList<Book> books;
    private ArrayList<ArrayList<Book>> rows;
    /**
     * Books per row in grid mode, and also the number of cells built into each row view.
     */
    private int columns;
    private String title;
    private String subtitle;

    public BookListAdapter(ArrayList<Book> books) {
        this.books = books;
    }

    public BookListAdapter(ArrayList<ArrayList<Book>> rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public void setHeader(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        notifyDataSetChanged();
    }

    /**
     * Appends the book to the last row, or starts a new row when that one is full. The change
     * shows after notifyDataChanged.
     */
    public void addBook(Book book) {
        // Example with 3 columns: books 1 to 3 fill row 0, and book 4 finds it full and opens row
        // 1.
        if (rows.isEmpty() || rows.get(rows.size() - 1).size() >= columns) {
            rows.add(new ArrayList<Book>());
        }
        rows.get(rows.size() - 1).add(book);
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void clear() {
        // Clears the very list passed to the constructor, since it is kept by reference.
        if (books != null) {
            books.clear();
        } else {
            rows.clear();
        }
        notifyDataSetChanged();
    }

    private int headerCount() {
        // The header exists only while title is non-null, so setHeader with a null title hides it
        // even when a subtitle is given.
        return title == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        if (books != null) {
            return books.size();
        }
        // Example: 7 books in rows of 3 give rows [3, 3, 1]; with a title that makes 4 items,
        // where position 0 is the header and position 3 is row 2.
        return rows == null ? 0 : rows.size() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (books != null) {
            return TYPE_BOOK;
        }
        return position < headerCount() ? TYPE_HEADER : TYPE_ROW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderHolder(inflater.inflate(R.layout.book_list_adapter_header, parent, false));
            case TYPE_ROW:
                // A horizontal LinearLayout (its default orientation) whose cells get width 0 and
                // weight 1, so each takes an equal share of the row.
                LinearLayout rowLayout = new LinearLayout(parent.getContext());
                rowLayout.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                BookHolder[] cells = new BookHolder[columns];
                for (int i = 0; i < columns; i++) {
                    View cell = inflater.inflate(R.layout.book_list_adapter, rowLayout, false);
                    rowLayout.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    cells[i] = new BookHolder(cell);
                }
                return new RowHolder(rowLayout, cells);
            default:
                return new BookHolder(inflater.inflate(R.layout.book_list_adapter, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_HEADER:
                ((HeaderHolder) holder).titleView.setText(title);
                ((HeaderHolder) holder).subtitleView.setText(subtitle);
                break;
            case TYPE_ROW:
                // Positions are shifted by the header, so position 1 maps to row 0 when a header
                // is shown.
                ArrayList<Book> row = rows.get(position - headerCount());
                BookHolder[] cells = ((RowHolder) holder).cells;
                for (int i = 0; i < cells.length; i++) {
                    if (i < row.size()) {
                        cells[i].itemView.setVisibility(View.VISIBLE);
                        cells[i].bind(row.get(i), row.get(i).getGenreNames());
                    } else {
                        // Set invisible rather than gone, so a short last row keeps every cell at
                        // its column width; a recycled holder that gets a full row sets them
                        // visible again.
                        cells[i].itemView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            default:
                ((BookHolder) holder).bind(books.get(position), books.get(position).getAuthor());
                break;
        }
    }

    static class BookHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView subtitleView;

        BookHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.bookListAdapterIvCover);
            titleView = itemView.findViewById(R.id.bookListAdapterTvTitle);
            subtitleView = itemView.findViewById(R.id.bookListAdapterTvSubtitle);
        }

        void bind(final Book book, String subtitle) {
            // Clearing first stops a recycled view from showing the previous book's cover while
            // the new one loads.
            coverView.setImageBitmap(null);
            // A null or empty cover URI shows book_cover_empty. Covers are cached on disk but not
            // in memory and are decoded as RGB_565, two bytes a pixel and no alpha.
            ImageLoader.getInstance().displayImage(book.getCover(), coverView,
                    new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.book_cover_empty)
                            .cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565).build());
            titleView.setText(book.getTitle());
            subtitleView.setText(subtitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    // Book must be Parcelable for this cast, which is checked only when the cell
                    // is clicked.
                    context.startActivity(new Intent(context, BookView.class).putExtra("book", (Parcelable) book));
                }
            });
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        /**
         * One holder per column, left to right, matching the order of the row's books.
         */
        BookHolder[] cells;

        RowHolder(View itemView, BookHolder[] cells) {
            super(itemView);
            this.cells = cells;
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;

        HeaderHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.bookListAdapterTvHeaderTitle);
            subtitleView = itemView.findViewById(R.id.bookListAdapterTvHeaderSubtitle);
        }
    }
}
