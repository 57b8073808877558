/*
 * Keeps the bottom bar's four images in step with a ProfileViewModel through a set of dirty bits.
 * setViewModel, invalidateAll and onFieldChange each set bits under the object's lock and request
 * a rebind. executeBindings later takes and clears those bits and redraws only the groups whose
 * bits are set. The view model's icon and avatar URL fields are registered as local fields 0 and
 * 1, so a change to either reaches onFieldChange and marks only its own group dirty.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.R;
import com.bravilia.android.support.BindingAdapters;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binds the bottom bar: the button of the current screen (the view model's icon) shows its "on" image,
 * the others their plain one, and the profile button the user's avatar.
 */
public class BottomNavigationBindingImpl extends BottomNavigationBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final ImageButton homeButton;
    @NonNull
    private final ImageButton bookmarksButton;
    @NonNull
    private final ImageButton notificationButton;
    @NonNull
    private final CircleImageView avatarImage;
    /**
     * Bits: 0x1 view model replaced, 0x2 full rebind, 0x4 icon changed, 0x8 avatar URL changed.
     * The constructor's invalidateAll replaces the starting value with 0x2 alone.
     */
    private long mDirtyFlags = -1L;

    public BottomNavigationBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a five-slot array from the root; slots 1 to 4 hold the four bound
        // views that the private constructor reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private BottomNavigationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 is how many observable fields this binding may register (icon and avatar URL), the
        // bound that onFieldChange checks.
        super(bindingComponent, root, 2);
        this.homeButton = (ImageButton) bindings[1];
        this.avatarImage = (CircleImageView) bindings[2];
        this.bookmarksButton = (ImageButton) bindings[3];
        this.notificationButton = (ImageButton) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigned rather than OR-ed, because every group in executeBindings tests 0x2, so
            // that bit alone redraws everything.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (6 == variableId) {
            setViewModel((ProfileViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable ProfileViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // each observed field tells a change of its value with field id 0
        if (fieldId != 0 || localFieldId >= 2) {
            return false;
        }
        synchronized (this) {
            // Local field 0 (icon) maps to 0x4 and field 1 (avatar URL) to 0x4 << 1 = 0x8, the
            // bits tested in executeBindings.
            mDirtyFlags |= 0x4L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reading and clearing under the lock means a change that arrives during the pass sets
            // fresh bits for the next rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProfileViewModel viewModel = this.viewModel;
        if ((dirtyFlags & (0x1L | 0x2L | 0x4L)) != 0) {
            ObservableField<Integer> icon = viewModel != null ? viewModel.icon : null;
            // Moves the slot 0 listener to the current model's icon field, or removes it when
            // there is no model.
            updateRegistration(0, icon);
            Integer iconId = icon != null ? icon.get() : null;
            // With no icon the value is 0, which matches none of the on images, so all three
            // buttons show their plain image; when on equals ic_bookmark_on, only the bookmarks
            // button shows it.
            int on = iconId != null ? iconId : 0;
            BindingAdapters.setImg(this.homeButton, on == R.drawable.ic_home_on ? on : R.drawable.nav_home);
            BindingAdapters.setImg(this.bookmarksButton, on == R.drawable.ic_bookmark_on ? on : R.drawable.nav_marks);
            BindingAdapters.setImg(this.notificationButton, on == R.drawable.ic_notification_on ? on : R.drawable.nav_alerts);
        }
        if ((dirtyFlags & (0x1L | 0x2L | 0x8L)) != 0) {
            ObservableField<String> avatarUrl = viewModel != null ? viewModel.avatarUrl : null;
            updateRegistration(1, avatarUrl);
            BindingAdapters.setAvatarImageUrlNoAnimation(this.avatarImage, avatarUrl != null ? avatarUrl.get() : null);
        }
    }
}
