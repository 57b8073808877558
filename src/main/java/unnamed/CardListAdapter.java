/*
 * Shows a list of BankCard objects in a RecyclerView through data binding. onCreateViewHolder
 * inflates one CardListBinding per row, and CardViewHolder.bind puts the card into it. The binding
 * also gets the shared CardsViewModel, so that row views can call back into it.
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

public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {
    /**
     * Starts empty, so the listener-only constructor yields zero rows until setItems is called.
     */
    private List<BankCard> items = new ArrayList<>();
    private CardsViewModel listener;

    public CardListAdapter(List<BankCard> items, CardsViewModel listener) {
        this.items = items;
        this.listener = listener;
    }

    public List<BankCard> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        CardListBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.adapter_card_list_binding, parent, false);
        return new CardViewHolder(binding);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<BankCard> items) {
        // Replaces the list reference only; no change notification is sent to the RecyclerView
        // here.
        this.items = items;
    }

    public CardListAdapter(CardsViewModel listener) {
        this.listener = listener;
    }

    class CardViewHolder extends RecyclerView.ViewHolder{
        CardListBinding binding;
        public CardViewHolder(CardListBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(BankCard card) {
            binding.setItem(card);
            binding.setListener(listener);
            // Applies the new values at once rather than on the next frame, so a recycled row does
            // not briefly show the previous card.
            binding.executePendingBindings();
        }
    }
}
