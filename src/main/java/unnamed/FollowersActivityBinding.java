/*
 * Binds a followers screen layout, rooted in a RelativeLayout, that includes a bottom navigation
 * layout. The constructor maps the inflated views into slots, hands them to the parent binding and
 * marks everything dirty. The one variable, a ProfileViewModel under id 6, is stored and flagged.
 * executeBindings forwards it into the included navigation binding and then runs that binding's
 * pending work. Invalidation, pending-binding checks and the lifecycle owner are passed through to
 * the included binding so the two stay in step.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.bravilia.android.R;

public class FollowersActivityBinding extends ProfileFollowersBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray viewIdsMap;

    static {
        // There are eight binding slots. Slot 0 is the root, slot 1 is the included navigation
        // layout, and slots 2 to 7 are the views found by id through viewIdsMap below.
        includedLayouts = new ViewDataBinding.IncludedLayouts(8);
        includedLayouts.setIncludes(0, new String[]{"bottom_navigation_binding"}, new int[]{1}, new int[]{R.layout.bottom_navigation_binding});
        viewIdsMap = new SparseIntArray();
        viewIdsMap.put(R.id.followersAppBarLayout, 2);
        viewIdsMap.put(R.id.followersToolBar, 3);
        viewIdsMap.put(R.id.followersToolBarTitle, 4);
        viewIdsMap.put(R.id.followersBtnBack, 5);
        viewIdsMap.put(R.id.followersBookList, 6);
        viewIdsMap.put(R.id.followersProgressBar, 7);
    }

    @NonNull
    private final RelativeLayout rootLayout;

    public FollowersActivityBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an array of 8 entries indexed by those slots, and the private
        // constructor casts each entry to its view type.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, includedLayouts, viewIdsMap));
    }

    private FollowersActivityBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable local fields this binding listens to, matching the
        // single case in onFieldChange. Slots are passed in the parent's parameter order, which is
        // why slot 6 comes before slot 5.
        super(bindingComponent, root, 1
                , (BottomNavigationBinding) bindings[1]
                , (com.google.android.material.appbar.AppBarLayout) bindings[2]
                , (androidx.recyclerview.widget.RecyclerView) bindings[6]
                , (android.widget.ImageButton) bindings[5]
                , (android.widget.ProgressBar) bindings[7]
                , (androidx.appcompat.widget.Toolbar) bindings[3]
                , (android.widget.TextView) bindings[4]
        );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags instead of ORing into them. Bit 0x4 falls inside the 0x6 mask in
            // executeBindings, so the next pass re-sends the view model.
            mDirtyFlags = 0x4L;
        }
        bottomNavigationBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The included binding keeps its own dirty flags, so pending work there also counts as
        // pending here.
        if (bottomNavigationBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (6 == variableId) {
            setViewModel((ProfileViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable ProfileViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        bottomNavigationBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeNavFlag((BottomNavigationBinding) object, fieldId);
        }
        return false;
    }

    private boolean onChangeNavFlag(BottomNavigationBinding NavFlag, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Local field 0 is the included navigation binding, and fieldId 0 is a change
                    // of the whole object. Other field ids return false and request no rebind.
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Flags are read and cleared under the lock. A change arriving while bindings run sets
            // fresh bits and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProfileViewModel viewModel = mViewModel;
        // Example: after invalidateAll the flags are 0x4, and 0x4 & 0x6 is non-zero, so the view
        // model is forwarded. A pass started only by bit 0x1 skips this.
        if ((dirtyFlags & 0x6L) != 0) {
            // pass the view model on to the included bottom navigation
            bottomNavigationBinding.setViewModel(viewModel);
        }
        // Runs the included binding's pending bindings inside this pass, so its views update
        // together with this layout.
        executeBindingsOn(bottomNavigationBinding);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bottomNavigationBinding
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
