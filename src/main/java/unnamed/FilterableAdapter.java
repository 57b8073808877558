/*
 * Shows a tappable list of chip suggestions and narrows it as the user types. The constructor
 * copies every item into filteredItems, which getItemCount and onBindViewHolder read. The Filter
 * from getFilter always searches the full items list. publishResults swaps in the matches, redraws
 * the rows and scrolls back to the top. A tap on a row passes that row's item to the chips input's
 * addChip.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.zentato.ChipsInput;

import java.util.ArrayList;
import java.util.List;

/**
 * The chip suggestions under a chips input: the items whose label contains the typed text. A tap
 * adds the item as a chip.
 */
public class FilterableAdapter extends RecyclerView.Adapter<FilterableAdapter.ItemHolder> implements Filterable {

    private final Context context;
    private final RecyclerView recyclerView;
    /**
     * The full list that each filter pass searches; nothing in this class changes it.
     */
    private final List<? extends ChipItem> items;
    /**
     * What the rows show. It starts as a copy of all items, and each filter result replaces it
     * whole rather than editing it.
     */
    private List<ChipItem> filteredItems;
    private final ChipsInput chipsInput;
    private final ColorStateList backgroundColor;

    public FilterableAdapter(Context context, RecyclerView recyclerView, List<? extends ChipItem> items,
                             ChipsInput chipsInput, ColorStateList borderColor, ColorStateList backgroundColor) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.items = items;
        // A new list, so the shown list and the searched list are separate objects from the start.
        this.filteredItems = new ArrayList<ChipItem>(items);
        this.chipsInput = chipsInput;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.filterable_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemHolder holder, int position) {
        holder.labelView.setText(filteredItems.get(position).getLabel());
        // When null, the row keeps the background its layout gives it.
        if (backgroundColor != null) {
            // Only the default colour of the state list is applied, so pressed and other states
            // get no colour of their own here.
            holder.itemView.setBackgroundColor(backgroundColor.getDefaultColor());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is tapped, not when it is bound, because a
                // later filter result may have moved the row.
                chipsInput.addChip(filteredItems.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test against the trimmed text. A null
                // or blank constraint becomes "", which every label contains, so every item comes
                // back. For example, " Ro" becomes "ro", which matches a label "Rose" but not
                // "Lily". Labels are lower-cased but not trimmed.
                String text = constraint == null ? "" : constraint.toString().toLowerCase().trim();
                List<ChipItem> found = new ArrayList<>();
                for (ChipItem item : items) {
                    if (item.getLabel().toLowerCase().contains(text)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers results here on the main thread, so the list is swapped here and
                // not in performFiltering, which runs on a worker thread.
                filteredItems = (List<ChipItem>) results.values;
                notifyDataSetChanged();
                // Each new result set is shown from its first match instead of the old scroll
                // offset.
                recyclerView.scrollToPosition(0);
            }
        };
    }

    /**
     * Looks up the label view once per inflated row, so binding does not search the view tree
     * again.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        TextView labelView;

        ItemHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.filterableAdapterTvLabel);
        }
    }
}
