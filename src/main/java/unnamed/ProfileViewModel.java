package unnamed;

import androidx.databinding.ObservableField;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.bravilia.android.support.BadgeCounters;

/**
 * The signed-in user as the action and navigation bars show it: the icon of the current screen and
 * the avatar, which follows BadgeCounters until the view model is cleared.
 */
public class ProfileViewModel extends ViewModel {

    public ObservableField<Integer> icon = new ObservableField<>();
    public ObservableField<String> avatarUrl = new ObservableField<>("");

    private final Observer<String> avatarObserver = new Observer<String>() {
        @Override
        public void onChanged(String url) {
            avatarUrl.set(url);
        }
    };

    public ProfileViewModel() {
        BadgeCounters.getAvatarUrl().observeForever(avatarObserver);
    }

    @Override
    protected void onCleared() {
        BadgeCounters.getAvatarUrl().removeObserver(avatarObserver);
        super.onCleared();
    }
}
