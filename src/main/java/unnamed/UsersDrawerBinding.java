/*
 * Binds a drawer state view model and a profile view model into a DrawerLayout whose
 * CoordinatorLayout content includes a users list layout and a bottom navigation layout. Each
 * setter, and a change of the observable openState, ORs one bit into mDirtyFlags and requests a
 * rebind. executeBindings swaps the bits out under the object lock and uses masks to choose which
 * steps to run. Those steps open or close the drawer, set the drawer listener, pass the drawer
 * state to the users list and navigation view, pass the profile to the bottom navigation, and set
 * the navigation view flag. The included bindings are invalidated with this one and executed at
 * the end of each pass.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

public class UsersDrawerBinding extends ActivityUsersListDarawerBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES;
    @Nullable
    private static final SparseIntArray VIEWS_WITH_IDS;
    static {
        // The CoordinatorLayout in slot 1 includes the users list layout as slot 3 and the bottom
        // navigation layout as slot 4 of the five-entry array.
        INCLUDES = new ViewDataBinding.IncludedLayouts(5);
        INCLUDES.setIncludes(1, 
            new String[] {"activity_users_list", "bottom_navigation_binding"},
            new int[] {3, 4},
            new int[] {com.bravilia.android.R.layout.activity_users_list,
                com.bravilia.android.R.layout.bottom_navigation_binding});
        VIEWS_WITH_IDS = null;
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;
    @Nullable
    private final ActivityUsersListBinding usersListBinding;
    @Nullable
    private final BottomNavigationBinding bottomNavigationBinding;
    @NonNull
    private final com.google.android.material.navigation.NavigationView navigationView;

    public UsersDrawerBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, INCLUDES, VIEWS_WITH_IDS));
    }

    private UsersDrawerBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observable-field slots; slot 0 holds drawerState.openState once
        // executeBindings registers it.
        super(bindingComponent, root, 1
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            );
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.usersListBinding = (ActivityUsersListBinding) bindings[3];
        setContainedBinding(this.usersListBinding);
        this.bottomNavigationBinding = (BottomNavigationBinding) bindings[4];
        setContainedBinding(this.bottomNavigationBinding);
        this.navigationView = (com.google.android.material.navigation.NavigationView) bindings[2];
        this.navigationView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Full invalidation sets only 0x8, and since 0xb, 0xa and 0xc all contain it,
                // every step in executeBindings runs on the next pass.
                mDirtyFlags = 0x8L;
        }
        usersListBinding.invalidateAll();
        bottomNavigationBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (usersListBinding.hasPendingBindings()) {
            return true;
        }
        if (bottomNavigationBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 9 is the drawer state and id 6 the profile; an unknown id yields false.
        if (9 == variableId) {
            setDrawerState((DrawerStateViewModel) variable);
        }
        else if (6 == variableId) {
            setProfile((ProfileViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setProfile(@Nullable ProfileViewModel Profile) {
        this.mprofile = Profile;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setDrawerState(@Nullable DrawerStateViewModel DrawerState) {
        this.mdrawerState = DrawerState;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        super.setLifecycleOwner(owner);
        usersListBinding.setLifecycleOwner(owner);
        bottomNavigationBinding.setLifecycleOwner(owner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 carries the registered openState, and its change marks bit 0x1, which
                // selects only the drawer open step.
                return onOpenStateChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onOpenStateChanged(androidx.databinding.ObservableBoolean OpenState, int fieldId) {
        // Only field id 0, a change to the whole observable, is acted on.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean drawerStateOpenState = false;
        DrawerStateViewModel drawerState = mdrawerState;
        ProfileViewModel profile = mprofile;
        androidx.databinding.ObservableBoolean drawerStateOpenState1 = null;
        androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener drawerStateDrawerListener = null;

        // 0xb is openState 0x1, drawerState 0x2 or full invalidation 0x8; a new drawer state may
        // hold a different openState, so both cases read it again.
        if ((dirtyFlags & 0xbL) != 0) {



                if (drawerState != null) {
                    // read drawerState.openState
                    drawerStateOpenState1 = drawerState.openState;
                }
                // Points slot 0 at the current openState, or null when there is no drawer state,
                // so that changes to it arrive through onFieldChange.
                updateRegistration(0, drawerStateOpenState1);


                // The open state stays false, a closed drawer, when drawerState or its openState
                // is null.
                if (drawerStateOpenState1 != null) {
                    // read drawerState.openState.get()
                    drawerStateOpenState = drawerStateOpenState1.get();
                }
            if((dirtyFlags & 0xbL) != 0) {
                if(drawerStateOpenState) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
        }
        // 0xa selects a replaced drawer state or full invalidation; a toggle of openState alone
        // (0x1 & 0xa is zero) leaves the listener untouched.
        if ((dirtyFlags & 0xaL) != 0) {

                if (drawerState != null) {
                    // read drawerState.drawerListener
                    drawerStateDrawerListener = drawerState.getDrawerListener();
                }
        }

        if ((dirtyFlags & 0xbL) != 0) {

            com.bravilia.android.support.BindingAdapters.setDrawerOpen(this.drawerLayout, drawerStateOpenState);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            com.bravilia.android.support.BindingAdapters.setDrawerListener(this.drawerLayout, drawerStateDrawerListener);
            // Hands the drawer state to the included users list binding, which applies it when it
            // executes below.
            this.usersListBinding.setDrawerState(drawerState);
            com.bravilia.android.support.BindingAdapters.bindDrawerState(this.navigationView, drawerState);
        }
        // 0xc selects the profile bit 0x4 or full invalidation; a drawer state change alone (0x2 &
        // 0xc is zero) does not pass the profile again.
        if ((dirtyFlags & 0xcL) != 0) {

                // hand the profile on to the bottom navigation
                bottomNavigationBinding.setProfile(profile);
        }
        // Only the full-invalidation bit triggers this step, so it runs on the first bind and
        // after each invalidateAll.
        if ((dirtyFlags & 0x8L) != 0) {

            com.bravilia.android.support.BindingAdapters.setNavigationViewFlag(this.navigationView, false);
        }
        // Executes the included bindings last, after their variables were set in this pass.
        executeBindingsOn(usersListBinding);
        executeBindingsOn(bottomNavigationBinding);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): drawerState.openState
        flag 1 (0x2L): drawerState
        flag 2 (0x4L): profile
        flag 3 (0x8L): null
        flag 4 (0x10L): drawerState.openState.get() is false
        flag 5 (0x20L): drawerState.openState.get() is true
    flag mapping end*/
}
