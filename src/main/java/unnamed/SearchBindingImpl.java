/*
 * Maps the search layout into fields and keeps a progress bar in step with the search view model's
 * loading flag. Four kinds of change set bits in mDirtyFlags: setViewModel sets 0x1,
 * setProfileViewModel 0x2, invalidateAll 0x4, and a change of the observed loading flag 0x8.
 * executeBindings consumes the bits, moves the loading observer to the current model, sets the
 * bar's visibility and forwards the profile model to the bottom navigation include.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager.widget.ViewPager;

import com.bravilia.android.R;
import com.bravilia.android.search.ui.SearchViewModel;

import com.google.android.material.tabs.TabLayout;

/**
 * Binds the search screen: the progress while a search loads, and the bottom bar.
 */
public class SearchBindingImpl extends SearchBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Six slots: the root at 0, the progress bar at 1, the id-mapped views at 2 to 4, and the
        // bottom navigation include at 5.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(0, new String[] {"bottom_navigation_binding"}, new int[] {5},
                new int[] {R.layout.bottom_navigation_binding});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.searchEt, 2);
        sViewsWithIds.put(R.id.listTabs, 3);
        sViewsWithIds.put(R.id.viewPager, 4);
    }

    @NonNull
    private final BottomNavigationBinding bottomNavigation;
    @NonNull
    private final ProgressBar progressBar;
    private long mDirtyFlags = -1L;

    public SearchBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private SearchBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 gives one observable slot, slot 0, which holds the loading flag
        // registered in executeBindings.
        super(bindingComponent, root, 1
                , (TabLayout) bindings[3]
                , (EditText) bindings[2]
                , (ViewPager) bindings[4]);
        this.bottomNavigation = (BottomNavigationBinding) bindings[5];
        setContainedBinding(this.bottomNavigation);
        this.progressBar = (ProgressBar) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x4 alone triggers both blocks of executeBindings, so a full invalidate rebinds
            // the bar and the bottom navigation.
            mDirtyFlags = 0x4L;
        }
        bottomNavigation.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (bottomNavigation.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Id 21 is the search view model's variable. Id 6 is the profile model's, the same id
        // ProfileFollowBindingImpl uses.
        if (21 == variableId) {
            setViewModel((SearchViewModel) variable);
            return true;
        }
        if (6 == variableId) {
            setProfileViewModel((ProfileViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable SearchViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    @Override
    public void setProfileViewModel(@Nullable ProfileViewModel profileViewModel) {
        this.profileViewModel = profileViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        bottomNavigation.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // each observed field tells a change of its value with field id 0
        if (fieldId != 0 || localFieldId >= 1) {
            // Only slot 0 exists, so other slots and changes to other properties are ignored.
            return false;
        }
        synchronized (this) {
            // Slot 0 maps to 0x8 << 0 = 0x8, the bit executeBindings tests for the loading flag.
            mDirtyFlags |= 0x8L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // This block runs on a new view model, a full invalidate or a toggle of loading. A profile
        // model change alone skips it.
        if ((dirtyFlags & (0x1L | 0x4L | 0x8L)) != 0) {
            ObservableBoolean loading = viewModel != null ? viewModel.loading : null;
            // Registering again moves the observer to the current model's flag, so a replaced view
            // model no longer drives the bar. With no model, nothing is observed.
            updateRegistration(0, loading);
            // GONE frees the bar's space. A missing model or a false loading flag both hide the
            // bar.
            this.progressBar.setVisibility(loading != null && loading.get() ? View.VISIBLE : View.GONE);
        }
        if ((dirtyFlags & (0x2L | 0x4L)) != 0) {
            // A null profile model is passed through as well.
            this.bottomNavigation.setViewModel(profileViewModel);
        }
        executeBindingsOn(bottomNavigation);
    }
}
