/*
 * Binds the like-list screen, whose only bound data is a ProfileViewModel handed down to an
 * included bottom navigation binding. The layout maps into an 8-slot array: the root at 0, the
 * included binding at 1 and views found by id at 2 to 7. setViewModel and invalidateAll set dirty
 * bits and request a rebind. executeBindings then forwards the view model to the included binding
 * and runs that binding's pending work in the same pass. Invalidation, pending-binding checks and
 * the lifecycle owner are also passed on to the included binding.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.bravilia.android.R;

public class LikeListBinding2 extends LikeListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray VIEW_ID_MAP;

    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        // The include sits under the root (slot 0) and its binding is stored in slot 1, so slot 1
        // holds a BottomNavigationBinding rather than a view.
        sIncludes.setIncludes(0, new String[]{"bottom_navigation_binding"}, new int[]{1}, new int[]{R.layout.bottom_navigation_binding});
        VIEW_ID_MAP = new SparseIntArray();
        VIEW_ID_MAP.put(R.id.likeListAppBarLayout, 2);
        VIEW_ID_MAP.put(R.id.likeListToolBar, 3);
        VIEW_ID_MAP.put(R.id.likeListToolBarTitle, 4);
        VIEW_ID_MAP.put(R.id.likeListBtnBack, 5);
        VIEW_ID_MAP.put(R.id.likeList, 6);
        VIEW_ID_MAP.put(R.id.likeListProgressBar, 7);
    }

    @NonNull
	private final RelativeLayout mboundView0;
    @Nullable
	private final BottomNavigationBinding bottomNavigation;
    /**
     * Bit 0x1 means the view model was set and 0x2 means a full invalidate; the value is -1 until
     * the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public LikeListBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, VIEW_ID_MAP));
    }

    private LikeListBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 observed fields, so only setViewModel and invalidateAll cause rebinds here.
        super(bindingComponent, root, 0, (RecyclerView) bindings[6],
                (AppBarLayout) bindings[2], (ImageButton) bindings[5],
                (ProgressBar) bindings[7], (Toolbar) bindings[3],
                (TextView) bindings[4]);
        this.bottomNavigation = (BottomNavigationBinding) bindings[1];
        // Registers the include as a child of this binding.
        setContainedBinding(this.bottomNavigation);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (LikeListBinding2.this) {
            mDirtyFlags = 0x2L;
        }
        // The included binding is invalidated too, so a full rebind here also redraws the bottom
        // navigation.
        bottomNavigation.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (LikeListBinding2.this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding counts as pending work here.
        if (bottomNavigation.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Variable id 6 is the view model; any other id returns false.
        if (6 == variableId) {
            setViewModel((ProfileViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable ProfileViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProfileViewModel viewModel = mViewModel;


        // 0x3 covers both bits, so the view model is sent again after a new model or a full
        // invalidate.
        if ((dirtyFlags & 0x3L) != 0) {


            this.bottomNavigation.setViewModel(viewModel);
        }
        // Runs outside the mask check, so the included binding flushes its own dirty state on
        // every pass, even when this binding had nothing to write.
        executeBindingsOn(bottomNavigation);
    }
    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding uses the same lifecycle owner as this one.
        bottomNavigation.setLifecycleOwner(lifecycleOwner);
    }
}
