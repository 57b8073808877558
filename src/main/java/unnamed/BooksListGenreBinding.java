/*
 * Binds the books-by-genre screen layout. It maps the inflated view tree into the nine slots
 * needed by the parent class and by an included bottom navigation binding, and it forwards the
 * ProfileViewModel into that included binding. Pending work is tracked as bits in mDirtyFlags.
 * setViewModel and invalidateAll set these bits, and executeBindings clears them under the object
 * lock and then also runs the included binding.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.bravilia.android.R;

public class BooksListGenreBinding extends PoemsListGenreBinding {
    //region Static Fields
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDED_LAYOUTS;
    @Nullable
    private static final SparseIntArray VIEW_ID_MAP;
    static {
        // Slot 0 is the root layout and slot 1 holds the included bottom navigation layout.
        // VIEW_ID_MAP puts the seven toolbar, tab and container views in slots 2 to 8.
        INCLUDED_LAYOUTS = new ViewDataBinding.IncludedLayouts(9);
        INCLUDED_LAYOUTS.setIncludes(0, new String[] {"bottom_navigation_binding"},
                new int[] {1}, new int[] {R.layout.bottom_navigation_binding});
        VIEW_ID_MAP = new SparseIntArray();
        VIEW_ID_MAP.put(R.id.booksListGenreAppBarLayout, 2);
        VIEW_ID_MAP.put(R.id.booksListGenreToolBar, 3);
        VIEW_ID_MAP.put(R.id.booksListGenreBtnBack, 4);
        VIEW_ID_MAP.put(R.id.booksListGenreBtnSearch, 5);
        VIEW_ID_MAP.put(R.id.booksListGenreTitle, 6);
        VIEW_ID_MAP.put(R.id.booksListGenreTabs, 7);
        VIEW_ID_MAP.put(R.id.booksListGenreContainer, 8);
    }
    //endregion
    //region Private
    private long mDirtyFlags = -1L;
    /**
     * Taken from slot 1 in the constructor and registered as a contained binding, so its pending
     * work is run and reported along with this one.
     */
    @Nullable
    private final BottomNavigationBinding bottomNavBinding;
    @NonNull
    private final FrameLayout rootLayout;
    //endregion

    //region Methods
    @Override
    protected void executeBindings() {
        // Flags are copied and cleared inside the lock, so a setViewModel arriving during binding
        // marks a fresh pass instead of being lost.
        long flags = 0;
        synchronized(this) {
            flags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProfileViewModel viewModel = mViewModel;
        // Bit 1 means the view model changed and bit 2 means everything was invalidated. For
        // example, after invalidateAll the flags are 2, 2 & 3 is nonzero, and the model is pushed
        // down.
        if ((flags & 3L) != 0) {
            this.bottomNavBinding.setViewModel(viewModel);
        }
        // Runs whatever the flags are, so the included binding flushes its own pending changes
        // too.
        executeBindingsOn(bottomNavBinding);
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding counts as pending here as well.
        if (bottomNavBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public void setViewModel(@Nullable ProfileViewModel ViewModel) {
        mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 1;
        }
        // 6 is the binding id of the view model variable
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces rather than ORs the flags; a view model bit set earlier is covered because
            // bit 2 forces the same push.
            mDirtyFlags = 2L;
        }
        bottomNavBinding.invalidateAll();
        requestRebind();
    }
    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        bottomNavBinding.setLifecycleOwner(lifecycleOwner);
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are watched, so field changes never trigger a rebind here.
        return false;
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other variable id is ignored and reported as not set.
        if (6 == variableId) {
            setViewModel((ProfileViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }
    //endregion

    //region Constructor
    public BooksListGenreBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view into a nine-element array using the include and id
        // tables above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, INCLUDED_LAYOUTS, VIEW_ID_MAP));
    }
    private BooksListGenreBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the order the parent constructor expects, which differs from their
        // numbering.
        super(bindingComponent, root, 0, (com.google.android.material.appbar.AppBarLayout) bindings[2]
                , (android.widget.ImageButton) bindings[4]
                , (android.widget.ImageButton) bindings[5]
                , (androidx.viewpager.widget.ViewPager) bindings[8]
                , (com.google.android.material.tabs.TabLayout) bindings[7]
                , (android.widget.TextView) bindings[6]
                , (androidx.appcompat.widget.Toolbar) bindings[3]
        );
        this.bottomNavBinding = (BottomNavigationBinding) bindings[1];
        setContainedBinding(this.bottomNavBinding);
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        // Clears the root's tag after mapping, before setRootTag tags the root for this binding.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks everything dirty, so the first executeBindings passes the view model down.
        invalidateAll();
    }
    //endregion
}
