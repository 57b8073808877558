/*
 * Passes a received promotion to onPromotionClick, whose default does nothing.
 */
package unnamed;

import com.bravilia.android.objects.Promotion;

public interface PromotionClickListener {
    default void onItemReceived(Promotion promotion) {
        onPromotionClick(promotion);
    }

    default void onPromotionClick(Promotion promotion) {
    }
}
