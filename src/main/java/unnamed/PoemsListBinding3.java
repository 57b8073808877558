/*
 * Binds a poem list screen with a title, tabs, a pager and a button whose click opens the
 * navigation drawer through a DrawerStateViewModel. mapBindings fills six slots: 0 is the
 * LinearLayout root, 1 the button that receives the click listener, and 2 to 5 the views in
 * viewIdMap, which go to the base class. setViewModel and invalidateAll set dirty bits 0x1 and 0x2
 * and request a rebind. executeBindings reads and clears those bits under the lock. The view model
 * is read only at click time.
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

public class PoemsListBinding3 extends PoemsListBinding2 implements BindingClickListener.ClickHandler {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    /**
     * Starting at -1 sets every bit, so hasPendingBindings is true before the first pass.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final LinearLayout rootContainer;
    @NonNull
    private final ImageButton searchButton;
    @Nullable
    private final android.view.View.OnClickListener searchClickListener;

    static {
        viewIdMap.put(R.id.poemsListTitle, 2);
        viewIdMap.put(R.id.poemsListBtnSearch, 3);
        viewIdMap.put(R.id.poemsListTabs, 4);
        viewIdMap.put(R.id.poemsListContainer, 5);
    }
    public PoemsListBinding3(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, includes, viewIdMap));
    }

    @Override
    public final void onClick(int fieldId, android.view.View callbackArg_0) {
        // Ignores fieldId and the view, because only one listener, created with id 1, calls in.
        // Does nothing while no view model is set.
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
        // Only the 0x2 bit from invalidateAll attaches the listener. The 0x1 bit from setViewModel
        // needs no view change, because onClick reads the field when it runs.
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
            // This replaces the bits rather than adding to them, so a pending 0x1 is dropped. That
            // bit drives no view update anyway.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean viewModelVariableSet = false;
        // Only variable id 9 is accepted. Other ids return false, and the variable is left unset.
        if (9 == variableId) {
            this.setViewModel((DrawerStateViewModel) variable);
            viewModelVariableSet = true;
        }
        return viewModelVariableSet;

    }

    private PoemsListBinding3(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.ImageButton) bindings[3]
                , (androidx.viewpager.widget.ViewPager) bindings[5]
                , (com.google.android.material.tabs.TabLayout) bindings[4]
                , (android.widget.TextView) bindings[2]
        );
        this.rootContainer = (android.widget.LinearLayout) bindings[0];
        this.rootContainer.setTag(null);
        // Slot 1 is filled from the layout's binding tags, not from viewIdMap. It is a different
        // view from poemsListBtnSearch at slot 3.
        this.searchButton = (android.widget.ImageButton) bindings[1];
        this.searchButton.setTag(null);

        setRootTag(root);

        // Must exist before invalidateAll schedules the first pass that attaches it.
        this.searchClickListener = new BindingClickListener(this, 1);
        invalidateAll();

    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a field change never triggers a rebind.
        return false;
    }

}
