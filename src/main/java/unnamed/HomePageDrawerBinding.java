/*
 * Binds a drawer state view model and a profile view model into a DrawerLayout whose content frame
 * includes a home page layout and a bottom navigation layout. Each setter, and the observable
 * openState, sets one bit in mDirtyFlags and schedules a rebind. executeBindings takes and clears
 * the bits under the object lock and runs only the steps whose masks match. Those steps set the
 * drawer open state, set the drawer listener and navigation view, push the profile to the bottom
 * navigation, and run a navigation view setup on full invalidation. The included bindings are
 * invalidated and rebound along with this one.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

public class HomePageDrawerBinding extends HomeBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES;
    @Nullable
    private static final SparseIntArray VIEWS_WITH_IDS;
    static {
        // The FrameLayout in slot 1 includes the home page layout into slot 3 and the bottom
        // navigation layout into slot 4 of the five-slot array.
        INCLUDES = new ViewDataBinding.IncludedLayouts(5);
        INCLUDES.setIncludes(1, 
            new String[] {"home_page", "bottom_navigation_binding"},
            new int[] {3, 4},
            new int[] {com.bravilia.android.R.layout.home_page,
                com.bravilia.android.R.layout.bottom_navigation_binding});
        VIEWS_WITH_IDS = null;
    }
    // views
    @NonNull
    private final android.widget.FrameLayout frameLayout;
    @Nullable
    private final HomePageBindingBase homePageBinding;
    @Nullable
    private final BottomNavigationBinding bottomNavigationBinding;
    @NonNull
    private final com.google.android.material.navigation.NavigationView navigationView;

    public HomePageDrawerBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, INCLUDES, VIEWS_WITH_IDS));
    }

    private HomePageDrawerBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves one observable-field slot, which executeBindings uses for
        // drawerState.openState.
        super(bindingComponent, root, 1
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            );
        this.drawerLayout.setTag(null);
        this.frameLayout = (android.widget.FrameLayout) bindings[1];
        this.frameLayout.setTag(null);
        this.homePageBinding = (HomePageBindingBase) bindings[3];
        setContainedBinding(this.homePageBinding);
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
                // 0x8 is the full-invalidation bit, and every mask in executeBindings includes it,
                // so after this call each binding step runs.
                mDirtyFlags = 0x8L;
        }
        homePageBinding.invalidateAll();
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
        if (homePageBinding.hasPendingBindings()) {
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
        // Id 9 selects the drawer state and id 6 the profile; any other id returns false.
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
        homePageBinding.setLifecycleOwner(owner);
        bottomNavigationBinding.setLifecycleOwner(owner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the openState registered in executeBindings; a change to it
                // sets bit 0x1, so only the open state is rebound.
                return onOpenStateChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onOpenStateChanged(androidx.databinding.ObservableBoolean OpenState, int fieldId) {
        // Field id 0 denotes a change to the whole observable; other field ids are ignored.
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

        // Mask 0xb covers openState 0x1, drawerState 0x2 and full invalidation 0x8, because the
        // open state must be read again when the observable or the object holding it changes.
        if ((dirtyFlags & 0xbL) != 0) {



                if (drawerState != null) {
                    // read drawerState.openState
                    drawerStateOpenState1 = drawerState.openState;
                }
                // Registers the current openState in slot 0, or null when drawerState is null, so
                // that later changes to it arrive through onFieldChange case 0.
                updateRegistration(0, drawerStateOpenState1);


                // With no drawer state or no openState, the drawer is bound as closed.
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
        // Mask 0xa means the drawer state was replaced or everything was invalidated; a bare
        // openState change (0x1) skips the listener and navigation view work.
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
            // The drawer state is forwarded to the included home page binding, which binds it in
            // its own pass.
            this.homePageBinding.setDrawerState(drawerState);
            com.bravilia.android.support.BindingAdapters.bindDrawerState(this.navigationView, drawerState);
        }
        // Mask 0xc means profile 0x4 or full invalidation; setDrawerState alone gives 0x2, and 0x2
        // & 0xc is zero, so the profile is not pushed again.
        if ((dirtyFlags & 0xcL) != 0) {

                // hand the profile on to the bottom navigation
                bottomNavigationBinding.setProfile(profile);
        }
        // Runs only on full invalidation, such as the first bind after construction.
        if ((dirtyFlags & 0x8L) != 0) {

            com.bravilia.android.support.BindingAdapters.setNavigationViewFlag(this.navigationView, false);
        }
        // Runs the included bindings after their variables were set above, so they see the new
        // values in the same pass.
        executeBindingsOn(homePageBinding);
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
