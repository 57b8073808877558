package unnamed;

import android.text.Spanned;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.ViewModel;

public class DocumentationViewModel extends ViewModel {

    private ScrollToTopListener listener;
    public ObservableBoolean isUpdated = new ObservableBoolean(false);
    public ObservableBoolean isLoading = new ObservableBoolean(false);

    public ObservableField<Spanned> title = new ObservableField<>();
    public ObservableField<String> description = new ObservableField<>();

    public ScrollToTopListener getListener() {
        return listener;
    }

    public void setListener(ScrollToTopListener listener) {
        this.listener = listener;
    }

    /**
     * The listener runs before isUpdated is set, so it sees false on the first call. Nothing here
     * resets isUpdated to false.
     */
    public void populate(DocumentItem item) {
        title.set(item.getHtmlText());
        description.set(item.getTitle());
        if (listener != null)
            listener.onUpdate();

        isUpdated.set(true);

    }

    public interface ScrollToTopListener {
        void onUpdate();
    }
}
