/*
 * Shows a paged list of BookSummary rows. Each holder inflates adapter_books_list_binding. Binding
 * a position gives the row its book and the adapter's shared handler, then applies the bindings at
 * once.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary;

public class PromoListAdapter extends PagedListAdapter<BookSummary, PromoListAdapter.BookViewHolder> {

    /**
     * One handler serves all rows; rows bound before setHandler is called receive null.
     */
    PromoListStateViewModel handler;

    public PromoListAdapter(@NonNull DiffUtil.ItemCallback<BookSummary> diffCallback) {
        super(diffCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder holder, int position) {
        // getItem may return null for a placeholder that is not yet loaded, and that null is
        // passed to the row as is.
        holder.bind(getItem(position));
    }

    @NonNull
    @Override
    public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AdapterBooksListBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                R.layout.adapter_books_list_binding, parent, false);
        return new BookViewHolder(binding);
    }

    public PromoListStateViewModel getHandler() {
        return handler;
    }

    public void setHandler(PromoListStateViewModel handler) {
        this.handler = handler;
    }

    class BookViewHolder extends RecyclerView.ViewHolder {

        AdapterBooksListBinding binding;

        public BookViewHolder(AdapterBooksListBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(BookSummary book) {
            binding.setUser(book);
            binding.setBookItem(handler);
            // Applying at once keeps a recycled row from showing the previous book until the next
            // frame.
            binding.executePendingBindings();
        }
    }
}
