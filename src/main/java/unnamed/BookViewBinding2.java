/*
 * Binds a profile view model into a screen layout with a RelativeLayout root and an included
 * bottom navigation layout, and hands the profile on to that included binding instead of showing
 * it here. The constructor maps the inflated views into an eight-slot array, then invalidateAll
 * marks the binding dirty and schedules a rebind. setProfile sets bit 0x1. executeBindings reads
 * and clears the bits under the object lock, pushes the profile when needed and then runs the
 * included binding's pending work.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

public class BookViewBinding2 extends BookViewBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES;
    @Nullable
    private static final SparseIntArray VIEW_IDS;
    static {
        // Slot 0, the root, includes the bottom navigation layout, and its binding lands in slot 2
        // of the mapped array.
        INCLUDES = new ViewDataBinding.IncludedLayouts(8);
        INCLUDES.setIncludes(0, 
            new String[] {"bottom_navigation_binding"},
            new int[] {2},
            new int[] {com.bravilia.android.R.layout.bottom_navigation_binding});
        // Maps each view id to its slot in the eight-entry array that mapBindings fills; the
        // private constructor then casts slots 1 and 3 to 7 to the typed view fields.
        VIEW_IDS = new SparseIntArray();
        VIEW_IDS.put(com.bravilia.android.R.id.bookViewContent, 1);
        VIEW_IDS.put(com.bravilia.android.R.id.bookViewAppBarLayout, 3);
        VIEW_IDS.put(com.bravilia.android.R.id.bookViewToolBar, 4);
        VIEW_IDS.put(com.bravilia.android.R.id.bookViewToolBarTitle, 5);
        VIEW_IDS.put(com.bravilia.android.R.id.bookViewBtnBack, 6);
        VIEW_IDS.put(com.bravilia.android.R.id.bookViewRlPb, 7);
    }
    // views
    @Nullable
    private final BottomNavigationBinding bottomNavigationBinding;

    public BookViewBinding2(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, INCLUDES, VIEW_IDS));
    }

    private BookViewBinding2(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observable fields this binding tracks, which is why onFieldChange
        // has no cases.
        super(bindingComponent, root, 0
            , (com.google.android.material.appbar.AppBarLayout) bindings[3]
            , (android.widget.ImageButton) bindings[6]
            , (android.view.View) bindings[1]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.RelativeLayout) bindings[7]
            , (androidx.appcompat.widget.Toolbar) bindings[4]
            , (android.widget.TextView) bindings[5]
            );
        this.bookViewRoot.setTag(null);
        this.bottomNavigationBinding = (BottomNavigationBinding) bindings[2];
        setContainedBinding(this.bottomNavigationBinding);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, since 0x2 already means everything; the included
                // binding is invalidated too so its own views refresh on the next pass.
                mDirtyFlags = 0x2L;
        }
        bottomNavigationBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending work exists if this binding's flags or the included binding still hold changes.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (bottomNavigationBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 6 is accepted; any other id returns false so the caller knows it was
        // not handled.
        if (6 == variableId) {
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
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        super.setLifecycleOwner(owner);
        bottomNavigationBinding.setLifecycleOwner(owner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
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
        ProfileViewModel profile = mprofile;

        // Mask 0x3 covers the profile bit 0x1 and the full-invalidation bit 0x2; after setProfile
        // the flags are 0x1, 0x1 & 0x3 is nonzero, and the profile is passed on.
        if ((dirtyFlags & 0x3L) != 0) {

                // hand the profile on to the bottom navigation
                bottomNavigationBinding.setProfile(profile);
        }
        // Runs after setProfile above so the included binding rebinds with the new profile in the
        // same pass.
        executeBindingsOn(bottomNavigationBinding);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): profile
        flag 1 (0x2L): null
    flag mapping end*/
}
