/*
 * Paged list adapter that inflates one data-bound row per item. Each row gets the item as its blog
 * and the shared state view model as its listener, and its bindings run at once. The diff callback
 * passed to the constructor decides when an update reuses a row.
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
import com.bravilia.android.objects.BookDetail;

/**
 * Pages blogs into adapter_blogs_list_binding rows; the shared PromoStateViewModel handles the
 * rows' clicks.
 */
public class PromoAdapter extends PagedListAdapter<BookDetail, PromoAdapter.BlogHolder> {

    /**
     * This stays null until setStateViewModel is called, so rows bound earlier get a null
     * listener.
     */
    private PromoStateViewModel stateViewModel;

    public PromoAdapter(@NonNull DiffUtil.ItemCallback<BookDetail> diffCallback) {
        super(diffCallback);
    }

    public void setStateViewModel(PromoStateViewModel stateViewModel) {
        this.stateViewModel = stateViewModel;
    }

    @NonNull
    @Override
    public BlogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BlogsListItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                R.layout.adapter_blogs_list_binding, parent, false);
        return new BlogHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull BlogHolder holder, int position) {
        // getItem may return null for a row whose page has not loaded, when the list uses
        // placeholders.
        holder.binding.setBlog(getItem(position));
        holder.binding.setListener(stateViewModel);
        // Binding runs immediately rather than on the next frame, so a recycled row never shows
        // its previous item.
        holder.binding.executePendingBindings();
    }

    static class BlogHolder extends RecyclerView.ViewHolder {
        BlogsListItemBinding binding;

        BlogHolder(BlogsListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
