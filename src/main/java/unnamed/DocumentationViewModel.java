/*
 * Holds the observable title, HTML description and opened flag for one documentation item.
 * populate copies an item into these fields, lets an optional listener scroll the view to the top,
 * and then sets itemOpened.
 */
package unnamed;

import android.text.Spanned;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.ViewModel;

public class DocumentationViewModel extends ViewModel {

    private ScrollToTopListener listener;
    public ObservableBoolean itemOpened = new ObservableBoolean(false);
    public ObservableBoolean loading = new ObservableBoolean(false);

    public ObservableField<String> title = new ObservableField<>();
    public ObservableField<Spanned> description = new ObservableField<>();

    public ScrollToTopListener getListener() {
        return listener;
    }

    public void setScrollToTopListener(ScrollToTopListener listener) {
        this.listener = listener;
    }

    /**
     * The listener runs before itemOpened is set, so it sees false on the first call. Nothing here
     * resets itemOpened to false.
     */
    public void populate(DocumentItem item) {
        title.set(item.getTitle());
        description.set(item.getHtmlText());
        // A null listener is skipped, so populate also works before any view registers one.
        if (listener != null)
            listener.onScrollToTop();

        itemOpened.set(true);

    }

    public interface ScrollToTopListener {
        void onScrollToTop();
    }
}
