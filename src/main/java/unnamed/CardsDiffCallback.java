package unnamed;

import androidx.recyclerview.widget.DiffUtil;

import com.bravilia.android.objects.BankCard;

import java.util.List;
import java.util.Objects;

/**
 * Compares the card list before and after a reload: cards are the same item when their ids match,
 * and unchanged when they were read from the same JSON.
 */
public class CardsDiffCallback extends DiffUtil.Callback {

    private final List<BankCard> oldCards;
    private final List<BankCard> newCards;

    public CardsDiffCallback(List<BankCard> oldCards, List<BankCard> newCards) {
        this.oldCards = oldCards;
        this.newCards = newCards;
    }

    @Override
    public int getOldListSize() {
        return oldCards.size();
    }

    @Override
    public int getNewListSize() {
        return newCards.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldCards.get(oldItemPosition).getId(), newCards.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldCards.get(oldItemPosition).getJson(), newCards.get(newItemPosition).getJson());
    }
}
