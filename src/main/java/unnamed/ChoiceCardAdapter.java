/*
 * Shows a list of bank cards in a RecyclerView through data binding, and gives every row its card
 * plus the shared CardsViewModel as the choice handler. setItems and the list constructor only
 * store a list reference, so rows change on screen only after a notify call on the adapter.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.BankCard;

import java.util.ArrayList;
import java.util.List;

public class ChoiceCardAdapter extends RecyclerView.Adapter<ChoiceCardAdapter.ChoiceCardViewHolder> {

    /**
     * Starts empty, so an adapter built with only the listener shows zero rows until setItems is
     * called.
     */
    private List<BankCard> items = new ArrayList<>();
    private CardsViewModel listener;

    /**
     * Keeps the caller's list itself; later changes to that list are what getItemCount and
     * onBindViewHolder read.
     */
    public ChoiceCardAdapter(List<BankCard> items, CardsViewModel listener) {
        this.items = items;
        this.listener = listener;
    }

    public List<BankCard> getItems() {
        return items;
    }

    class ChoiceCardViewHolder extends RecyclerView.ViewHolder{

        AdapterChoiceCardListBinding binding;

        public ChoiceCardViewHolder(AdapterChoiceCardListBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(BankCard card) {
            binding.setItem(card);
            binding.setChoiceCard(listener);
            // Applies the bindings immediately instead of on the next frame, so a recycled row
            // shows its new card before it is laid out.
            binding.executePendingBindings();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceCardViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public ChoiceCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView adds the row view to the parent itself.
        return new ChoiceCardViewHolder(
                DataBindingUtil.inflate(
                        LayoutInflater.from(parent.getContext()), R.layout.adapter_choice_card_list_binding,
                        parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only swaps the reference; nothing is redrawn until the adapter is notified.
     */
    public void setItems(List<BankCard> items) {
        this.items = items;
    }

    public ChoiceCardAdapter(CardsViewModel listener) {
        this.listener = listener;
    }
}
