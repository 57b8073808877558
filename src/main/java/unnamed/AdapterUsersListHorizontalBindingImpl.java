/*
 * Fills one user cell of a horizontal list with an avatar and a full name. Unlike the vertical
 * row, it keeps its two views in private fields taken from binding slots 1 and 2, and it stores
 * the variables in mUser and mViewModel. The setters set dirty bits (0x1 for the user, 0x2 for the
 * view model) and request a rebind. invalidateAll sets 0x4, and executeBindings writes the views
 * only for the user bit or the 0x4 bit.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.support.BindingAdapters;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * One user in a horizontal list: avatar and full name.
 */
public class AdapterUsersListHorizontalBindingImpl extends AdapterUsersListHorizontalBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final CircleImageView avatarImage;
    @NonNull
    private final TextView nameText;
    /**
     * All bits set until the constructor's invalidateAll narrows this to 0x4.
     */
    private long mDirtyFlags = -1L;

    public AdapterUsersListHorizontalBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // There are three binding slots, and the two views read below come from slots 1 and 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private AdapterUsersListHorizontalBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.avatarImage = (CircleImageView) bindings[1];
        this.nameText = (TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replacing the flags with 0x4 is enough, because executeBindings treats 0x4 as
            // rewriting both views.
            mDirtyFlags = 0x4L;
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
        // The variable ids are the same as in the vertical user row: 26 for the user and 27 for
        // the view model. Any other id returns false.
        if (26 == variableId) {
            setUser((UserProfile2) variable);
            return true;
        }
        if (27 == variableId) {
            setViewModel((SearchStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setUser(@Nullable UserProfile2 user) {
        this.mUser = user;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    @Override
    public void setViewModel(@Nullable SearchStateViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are snapshotted and zeroed atomically, so a concurrent setter's bit
            // survives for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        UserProfile2 user = this.mUser;
        // A view-model change alone does not pass this test. A null user clears the avatar URL and
        // the name by sending null.
        if ((dirtyFlags & (0x1L | 0x4L)) != 0) {
            BindingAdapters.setAvatarImageUrl(this.avatarImage, user != null ? user.getAvatarUrl() : null);
            TextViewBindingAdapter.setText(this.nameText, user != null ? user.getFullName() : null);
        }
    }
}
