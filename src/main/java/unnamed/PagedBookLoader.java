/*
 * Keeps one list of book summaries, a Paginate cursor, and a private adapter that draws the list
 * with the adapter_books_list_binding row layout. Callers change the list through getItems, track
 * paging through getPaging, then call notifyDataChanged. The adapter reads the list directly and
 * only redraws when it is told to.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary;
import com.bravilia.android.objects.Paginate;

import java.util.ArrayList;

/**
 * Books loaded page by page into one list: the page cursor, the items so far, and the adapter that
 * shows them in the bound RecyclerView.
 */
public class PagedBookLoader {

    private final Paginate paging = new Paginate();
    private final ArrayList<BookSummary> items = new ArrayList<>();
    private final BookAdapter adapter = new BookAdapter();

    public Paginate getPaging() {
        return paging;
    }

    /**
     * Returns the live list, not a copy, so the adapter shows whatever the caller has put in it.
     */
    public ArrayList<BookSummary> getItems() {
        return items;
    }

    /** A null view keeps the one bound before. */
    public void bindRecyclerView(RecyclerView recyclerView) {
        // The same adapter instance is attached each time, so binding a second RecyclerView shows
        // the same items in both.
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    public void notifyDataChanged() {
        // Redraws every row. It must be called after any change to items, because no insert or
        // remove is reported on its own.
        adapter.notifyDataSetChanged();
    }

    private class BookAdapter extends RecyclerView.Adapter<BookHolder> {

        @NonNull
        @Override
        public BookHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            AdapterBooksListBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    R.layout.adapter_books_list_binding, parent, false);
            return new BookHolder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull BookHolder holder, int position) {
            holder.binding.setUser(items.get(position));
            // Applies the book now rather than on the next frame, so a recycled row never briefly
            // shows the previous book.
            holder.binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class BookHolder extends RecyclerView.ViewHolder {

        final AdapterBooksListBinding binding;

        BookHolder(AdapterBooksListBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
