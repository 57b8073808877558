/*
 * Fills one user row from a UserProfile2 using the same store, flag and rebind flow: setUser and
 * setModel store their variable, set a bit and request a rebind. executeBindings then writes the
 * avatar URL, the full name and the follow button. The five views come from binding slots 1 to 5
 * and are handed to the superclass constructor, which keeps them. The bits are 0x1 for the user,
 * 0x2 for the model and 0x4 for a full refresh.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.support.BindingAdapters;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * One user: avatar and full name; the follow button is hidden on the user's own row.
 */
public class AdapterUsersListBindingImpl extends AdapterUsersListBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    /**
     * Starts fully set, then is overwritten with 0x4 by the constructor's invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public AdapterUsersListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The layout has six binding slots, and the constructor casts slots 1 to 5 to the row's
        // views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private AdapterUsersListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (CircleImageView) bindings[1]
                , (Button) bindings[2]
                , (TextView) bindings[3]
                , (AppCompatImageView) bindings[4]
                , (TextView) bindings[5]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment: the full-refresh bit covers any pending user or model bit it
            // replaces.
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
        // Id 26 routes to setUser and id 27 to setModel, matching the ids each setter notifies.
        // Any other id returns false.
        if (26 == variableId) {
            setUser((UserProfile2) variable);
            return true;
        }
        if (27 == variableId) {
            setModel((SearchStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setUser(@Nullable UserProfile2 user) {
        this.user = user;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    @Override
    public void setModel(@Nullable SearchStateViewModel model) {
        this.model = model;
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
            // Taking and zeroing the flags under one lock means a setUser call that arrives
            // mid-bind marks a new bit and schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        UserProfile2 user = this.user;
        // A model-only change (0x2) fails this test, so nothing is rewritten. With a null user,
        // the avatar and the name get null.
        if ((dirtyFlags & (0x1L | 0x4L)) != 0) {
            BindingAdapters.setAvatarImageUrl(this.avatar, user != null ? user.getAvatarUrl() : null);
            TextViewBindingAdapter.setText(this.nameText, user != null ? user.getFullName() : null);
            // The button setter receives the whole profile, or null, rather than one of its
            // fields.
            BindingAdapters.setMyButton(this.followButton, user);
        }
    }
}
