package unnamed;

import com.bravilia.android.objects.Promotion;

public interface PromotionClickListener {
    void onItemReceived(Promotion promotion);
}
