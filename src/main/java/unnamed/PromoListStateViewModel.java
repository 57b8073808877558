package unnamed;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.ViewModel;

/**
 * State of a search tab with a promo block, read by its layout.
 */
public class PromoListStateViewModel extends ViewModel {

    public ObservableBoolean loading = new ObservableBoolean(false);
    public ObservableBoolean empty = new ObservableBoolean(false);
    public ObservableBoolean promoVisible = new ObservableBoolean(true);
}
