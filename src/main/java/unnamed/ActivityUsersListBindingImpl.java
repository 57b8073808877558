/*
 * Binds the authors list layout: mapBindings finds the tabs, pager and menu button, and a
 * BindingClickListener with source id 1 routes menu taps to onClick. That click asks the current
 * DrawerStateViewModel to open the drawer. The listener is attached only on a full rebind, because
 * it reads drawerState at tap time instead of at bind time.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.bravilia.android.R;

import com.google.android.material.tabs.TabLayout;

/**
 * Binding of the authors list in its drawer: the menu button opens the drawer.
 */
public class ActivityUsersListBindingImpl extends ActivityUsersListBinding implements BindingClickListener.ClickHandler {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.listTabs, 2);
        // The tabs and pager take indexes 2 and 3; the tagged menu button takes index 1.
        sViewsWithIds.put(R.id.viewPager, 3);
    }

    @NonNull
    private final ImageButton menuButton;
    @NonNull
    private final View.OnClickListener mMenuClick;
    private long mDirtyFlags = -1L;

    public ActivityUsersListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: the root at 0 and the three views at 1 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private ActivityUsersListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (TabLayout) bindings[2]
                , (ViewPager) bindings[3]);
        this.menuButton = (ImageButton) bindings[1];
        setRootTag(root);
        // Source id 1 is the menu button; onClick switches on this id.
        this.mMenuClick = new BindingClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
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
        // Any id other than 9 is not handled here and returns false.
        if (9 == variableId) {
            setDrawerState((DrawerStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setDrawerState(@Nullable DrawerStateViewModel drawerState) {
        this.drawerState = drawerState;
        synchronized (this) {
            // Sets 0x1, but executeBindings checks only 0x2, so setting the model rebinds no view.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(9);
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x2L) != 0) {
            this.menuButton.setOnClickListener(mMenuClick);
        }
    }

    /** The menu button opens the drawer. */
    @Override
    public final void onClick(int sourceId, View view) {
        switch (sourceId) {
            case 1:
                // Read at tap time, so a model set after binding is still used.
                if (drawerState != null) {
                    drawerState.setDrawerOpen(true);
                }
                break;
        }
    }
}
