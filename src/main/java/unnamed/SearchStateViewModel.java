package unnamed;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.ViewModel;

/**
 * Load state of the user lists a screen shows, read by its layouts. Data sources report through
 * getState().
 */
public class SearchStateViewModel extends ViewModel {

    public ObservableBoolean loading = new ObservableBoolean(false);
    public ObservableBoolean empty = new ObservableBoolean(false);
    public ObservableBoolean preSearchVisible = new ObservableBoolean(true);
    public ObservableBoolean showResults = new ObservableBoolean(false);

    private final UserRepository state = new UserRepository() {
        @Override
        public void onStateChanged(LoadState loadState) {
            loading.set(loadState == LoadState.LOADING);
        }
    };

    public UserRepository getState() {
        return state;
    }
}
