/*
 * Connects the followed-users layout to the base binding's view fields and passes the profile view
 * model on to the included bottom navigation binding. Setting the model or calling invalidateAll
 * sets bits in mDirtyFlags and requests a rebind. executeBindings then takes those bits, pushes
 * the model into the include and runs the include's bindings. No observable fields are watched.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Binding of the users a user follows: hands the view model on to the bottom bar.
 */
public class ProfileFollowBindingImpl extends ProfileFollowBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Eight binding slots. The bottom_navigation_binding include sits under the root view at
        // index 0, and its binding lands in slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(0, new String[] {"bottom_navigation_binding"}, new int[] {1},
                new int[] {R.layout.bottom_navigation_binding});
        // Views found by id fill slots 3 to 7, the indices the private constructor casts.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.followBtnBack, 3);
        sViewsWithIds.put(R.id.followList, 4);
        sViewsWithIds.put(R.id.followProgressBar, 5);
        sViewsWithIds.put(R.id.followToolBar, 6);
        sViewsWithIds.put(R.id.followToolBarTitle, 7);
    }

    /**
     * Bit 0x1 marks a new view model and 0x2 a full invalidate. Starting at -1 sets every bit
     * until the constructor's invalidateAll replaces it with 0x2.
     */
    private long mDirtyFlags = -1L;

    public ProfileFollowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private ProfileFollowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because nothing observable is registered, which is why
        // onFieldChange returns false.
        super(bindingComponent, root, 0
                , (BottomNavigationBinding) bindings[1]
                , (AppBarLayout) bindings[2]
                , (ImageButton) bindings[3]
                , (RecyclerView) bindings[4]
                , (ProgressBar) bindings[5]
                , (Toolbar) bindings[6]
                , (TextView) bindings[7]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, so pending bits are dropped, but 0x2 alone already
            // makes executeBindings push the view model.
            mDirtyFlags = 0x2L;
        }
        // The include is invalidated too, so its own views rebind in the same pass.
        includedBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (includedBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Id 6 is the variable id used for the profile view model. Any other id returns false to
        // say this layout has no such variable.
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
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        includedBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are read and cleared under the lock, so a setter running meanwhile leaves
            // its bit for the next pass instead of losing it.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & (0x1L | 0x2L)) != 0) {
            this.includedBinding.setViewModel(viewModel);
        }
        // This runs the include's pending bindings now, after it has received the current view
        // model.
        executeBindingsOn(includedBinding);
    }
}
