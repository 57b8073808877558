/*
 * Wraps the included books list and bottom navigation in a drawer and keeps them in step with two
 * models. The drawer state decides whether the drawer is open, provides its listener and is handed
 * to the books list and the navigation view. The profile is handed to the bottom navigation. The
 * setters queue changes as bits in mDirtyFlags, and executeBindings applies them and then runs
 * both included bindings.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import com.bravilia.android.R;
import com.bravilia.android.support.BindingAdapters;

import com.google.android.material.navigation.NavigationView;

/**
 * The drawer around the books list: it opens and closes with the drawer state, hands that state
 * on to the list and the drawer header, and the profile on to the bottom bar.
 */
public class BooksListDrawerBindingImpl extends BooksListDrawerBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // mapBindings fills five slots: the drawer root at 0, the navigation view at 2, and the
        // included books list and bottom navigation bindings at 3 and 4.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(1, new String[] {"books_list", "bottom_navigation_binding"}, new int[] {3, 4},
                new int[] {R.layout.books_list, R.layout.bottom_navigation_binding});
        sViewsWithIds = null;
    }

    @NonNull
    private final BooksListBinding booksList;
    @NonNull
    private final BottomNavigationBinding bottomNavigation;
    @NonNull
    private final NavigationView navigationView;
    /**
     * 0x1 profile set, 0x2 drawer state set, 0x4 everything, 0x8 openState changed; invalidateAll
     * in the constructor overwrites the initial -1 with 0x4.
     */
    private long mDirtyFlags = -1L;

    public BooksListDrawerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private BooksListDrawerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count 1 gives one observable slot, the one used for openState.
        super(bindingComponent, root, 1
                , (DrawerLayout) bindings[0]);
        this.booksList = (BooksListBinding) bindings[3];
        setContainedBinding(this.booksList);
        this.bottomNavigation = (BottomNavigationBinding) bindings[4];
        setContainedBinding(this.bottomNavigation);
        this.navigationView = (NavigationView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        booksList.invalidateAll();
        // Included bindings are invalidated too, so their next pass rebinds them fully.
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
        if (booksList.hasPendingBindings()) {
            return true;
        }
        if (bottomNavigation.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (6 == variableId) {
            setProfileViewModel((ProfileViewModel) variable);
            return true;
        }
        if (9 == variableId) {
            setDrawerState((DrawerStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setProfileViewModel(@Nullable ProfileViewModel listModel) {
        // Stores the profile in mListModel, which executeBindings reads; only bit 0x1 is set, so
        // the drawer itself is not rebound.
        this.mListModel = listModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setDrawerState(@Nullable DrawerStateViewModel drawerModel) {
        // Setting 0x2 rebinds the drawer's open state and listener and the models of the list and
        // navigation view, but not the profile.
        this.mDrawerModel = drawerModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so both included layouts use the same lifecycle owner.
        booksList.setLifecycleOwner(lifecycleOwner);
        bottomNavigation.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // each observed field tells a change of its value with field id 0
        if (fieldId != 0 || localFieldId >= 1) {
            return false;
        }
        synchronized (this) {
            // For slot 0 this sets 0x8, which later re-applies only the open state.
            mDirtyFlags |= 0x8L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and zeroing under the lock keeps a concurrent setter's bit for the following
            // pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DrawerStateViewModel drawerState = this.mDrawerModel;
        if ((dirtyFlags & (0x2L | 0x4L | 0x8L)) != 0) {
            ObservableBoolean openState = drawerState != null ? drawerState.openState : null;
            // Slot 0 now watches the new openState, or nothing when it is null, and a missing
            // state counts as closed.
            updateRegistration(0, openState);
            BindingAdapters.setDrawerOpen(this.drawerLayout, openState != null && openState.get());
        }
        if ((dirtyFlags & (0x2L | 0x4L)) != 0) {
            BindingAdapters.setDrawerListener(this.drawerLayout, drawerState != null ? drawerState.getDrawerListener() : null);
            this.booksList.setViewModel(drawerState);
            BindingAdapters.bindDrawerState(this.navigationView, drawerState);
        }
        if ((dirtyFlags & (0x1L | 0x4L)) != 0) {
            this.bottomNavigation.setViewModel(mListModel);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // The navigation view flag is set to false only on a full rebind.
            BindingAdapters.setNavigationViewFlag(this.navigationView, false);
        }
        // Run after the models were handed over, so the children bind with the current ones.
        executeBindingsOn(booksList);
        executeBindingsOn(bottomNavigation);
    }
}
