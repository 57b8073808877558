/*
 * Turns a list of DocumentItem into rows, each bound to its item and to the shared
 * DocumentationViewModel; a null list shows no rows.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The sections of a document in adapter_documentation_with_list_binding rows; each row also gets
 * the screen's view model.
 */
public class DocumentationAdapter extends RecyclerView.Adapter<DocumentationAdapter.ItemHolder> {

    /**
     * Held by reference; the adapter neither copies nor changes the list.
     */
    private List<DocumentItem> items;
    private DocumentationViewModel viewModel;

    public DocumentationAdapter(List<DocumentItem> items, DocumentationViewModel viewModel) {
        this.items = items;
        this.viewModel = viewModel;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(DocumentationWithListBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.binding.setItem(items.get(position));
        holder.binding.setModel(viewModel);
        // Binding at once, instead of on the next frame, keeps a recycled row from showing the
        // previous item's title while RecyclerView measures it.
        holder.binding.executePendingBindings();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so onBindViewHolder can reach the row's binding without looking it up again.
         */
        DocumentationWithListBinding binding;

        ItemHolder(DocumentationWithListBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
