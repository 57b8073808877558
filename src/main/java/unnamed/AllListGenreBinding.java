/*
 * Binds a layout whose root is a RelativeLayout and which includes a bottom-navigation layout, and
 * passes one ProfileViewModel down to that included binding. The static tables tell
 * ViewDataBinding.mapBindings which array slot each view goes into. The private constructor casts
 * those slots to the base class's views and then calls invalidateAll, so the first pass binds
 * everything. Setters and invalidateAll only set bits in mDirtyFlags and request a rebind.
 * executeBindings later reads and clears those bits under the lock and forwards the view model.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.bravilia.android.R;

public class AllListGenreBinding extends UserAllTabsBinding {
    @Nullable
    private static final IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewIdMap;

    /**
     * Bit 0x1 marks a new view model and bit 0x2 a full invalidation. Starting at -1 sets every
     * bit, so nothing counts as bound before the first pass.
     */
    private long mDirtyFlags = -1L;
    @Nullable
    private final BottomNavigationBinding bottomNavigationBinding;
    @NonNull
    private final RelativeLayout rootContainer;

    static {
        // There are eight slots: 0 is the root, 1 the included binding, and 2 to 7 the views
        // listed in viewIdMap. Slot 1 holds the bottom_navigation_binding layout included directly
        // under the root at index 0.
        includes = new IncludedLayouts(8);
        includes.setIncludes(0, new String[]{"bottom_navigation_binding"}, new int[]{1}, new int[]{R.layout.bottom_navigation_binding});
        viewIdMap = new SparseIntArray();
        viewIdMap.put(R.id.allListGenreAppBarLayout, 2);
        viewIdMap.put(R.id.allListGenreToolBar, 3);
        viewIdMap.put(R.id.allListGenreBtnBack, 4);
        viewIdMap.put(R.id.allListGenreTitle, 5);
        viewIdMap.put(R.id.allListGenreTabs, 6);
        viewIdMap.put(R.id.allListGenreContainer, 7);
    }

    public AllListGenreBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, includes, viewIdMap));
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProfileViewModel viewModel = this.viewModel;
        // The mask 0x3 matches either bit, so both setViewModel and invalidateAll push the current
        // view model, null included, into the included binding.
        if ((dirtyFlags & 0x3L) != 0) {
            this.bottomNavigationBinding.setViewModel(viewModel);
        }
        // Runs the included binding's own pending work in the same pass, whether or not this
        // binding's bits were set.
        executeBindingsOn(bottomNavigationBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding also counts as pending here, because
        // executeBindings is what drives it.
        if (bottomNavigationBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable ProfileViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Variable id 6 is the same id that setVariable accepts.
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, so a pending 0x1 is replaced. executeBindings still
            // forwards the view model, because its mask includes 0x2.
            mDirtyFlags = 0x2L;
        }
        bottomNavigationBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passes the same owner on, so both bindings share one lifecycle.
        bottomNavigationBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean viewModelVariableSet = false;
        // Every other id returns false, so callers can tell this binding does not take that
        // variable.
        if (6 == variableId) {
            this.setViewModel((ProfileViewModel) variable);
            viewModelVariableSet = true;
        }
        return viewModelVariableSet;

    }

    private AllListGenreBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.google.android.material.appbar.AppBarLayout) bindings[2]
                , (android.widget.ImageButton) bindings[4]
                , (androidx.viewpager.widget.ViewPager) bindings[7]
                , (com.google.android.material.tabs.TabLayout) bindings[6]
                , (android.widget.TextView) bindings[5]
                , (androidx.appcompat.widget.Toolbar) bindings[3]
        );
        this.bottomNavigationBinding = (BottomNavigationBinding) bindings[1];
        // Registers the included binding as a child of this one.
        setContainedBinding(this.bottomNavigationBinding);
        this.rootContainer = (android.widget.RelativeLayout) bindings[0];
        // Clears the binding tag that mapBindings read from the root view.
        this.rootContainer.setTag(null);

        setRootTag(root);

        invalidateAll();

    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a field change never triggers a rebind.
        return false;
    }
}
