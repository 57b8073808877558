/*
 * Binds a list screen with an app bar, tabs and a pager, and wires one button so that a click
 * opens the navigation drawer through a DrawerStateViewModel. mapBindings fills eight slots. Slot
 * 0 is the LinearLayout root and slot 1 a button that gets the click listener. Slots 2 to 7 come
 * from viewIdMap and go to the base class. setViewModel sets dirty bit 0x1 and invalidateAll sets
 * 0x2. The view model is read only when the button is clicked, so swapping it needs no view
 * update.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.R;

public class BooksListBinding2 extends BooksListBinding implements BindingClickListener.ClickHandler {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    private long mDirtyFlags = -1L;
    @NonNull
    private final LinearLayout rootContainer;
    @NonNull
    private final ImageButton searchButton;
    @Nullable
    private final android.view.View.OnClickListener searchClickListener;

    static {
        viewIdMap.put(R.id.booksListAppBarLayout, 2);
        viewIdMap.put(R.id.booksListToolBar, 3);
        viewIdMap.put(R.id.booksListTitle, 4);
        viewIdMap.put(R.id.booksListBtnSearch, 5);
        viewIdMap.put(R.id.booksListTabs, 6);
        viewIdMap.put(R.id.booksListContainer, 7);
    }
    public BooksListBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, includes, viewIdMap));
    }

    @Override
    public final void onClick(int fieldId, android.view.View callbackArg_0) {
        // fieldId and the view are ignored, because only one listener, created with id 1, calls
        // in. The current view model is read at click time; if none is set, the click does
        // nothing.
        DrawerStateViewModel process = this.viewModel;
        boolean viewModelNotNull2 = (process != null);
        if (viewModelNotNull2) {
            process.setDrawerOpen(true);
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only the 0x2 bit attaches the listener. The 0x1 bit from setViewModel changes no view,
        // because onClick reads the field itself. Example: after construction the flags are 0x2,
        // so the first pass sets the listener once. A later setViewModel leaves the flags at 0x1,
        // and this step is skipped.
        if ((dirtyFlags & 0x2L) != 0) {
            this.searchButton.setOnClickListener(this.searchClickListener);
        }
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
    public void setViewModel(@Nullable DrawerStateViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Variable id 9 is the same id that setVariable accepts.
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, so a pending 0x1 is dropped. That bit drives no view
            // update anyway.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean viewModelVariableSet = false;
        if (9 == variableId) {
            this.setViewModel((DrawerStateViewModel) variable);
            viewModelVariableSet = true;
        }
        return viewModelVariableSet;

    }

    private BooksListBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.google.android.material.appbar.AppBarLayout) bindings[2]
                , (android.widget.ImageButton) bindings[5]
                , (androidx.viewpager.widget.ViewPager) bindings[7]
                , (com.google.android.material.tabs.TabLayout) bindings[6]
                , (android.widget.TextView) bindings[4]
                , (androidx.appcompat.widget.Toolbar) bindings[3]
        );
        this.rootContainer = (android.widget.LinearLayout) bindings[0];
        this.rootContainer.setTag(null);
        // Slot 1 is filled from the layout's binding tags, not from viewIdMap. It is a different
        // view from booksListBtnSearch, which sits at slot 5 and goes to the base class.
        this.searchButton = (android.widget.ImageButton) bindings[1];
        this.searchButton.setTag(null);

        setRootTag(root);

        // Created after the views are mapped and before invalidateAll, so executeBindings always
        // has a listener to attach.
        this.searchClickListener = new BindingClickListener(this, 1);
        invalidateAll();

    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a field change never triggers a rebind.
        return false;
    }

}
