/*
 * Binds the notification screen, whose bound data is a ProfileViewModel passed to an included
 * bottom navigation binding. Its 13-slot array holds the root at 0, the included binding at 1 and
 * views found by id at 2 to 12, cast in the parameter order of NotificationBindingBase. The
 * included binding is also observed as local field 0, and its change reports set a dirty bit.
 * executeBindings sends the view model down when it changed or after invalidateAll, then runs the
 * included binding's own pending work. Invalidation, pending checks and the lifecycle owner also
 * reach that child.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.bravilia.android.R;
import com.bravilia.android.support.OnlyVerticalSwipeRefreshLayout;

public class NotificationBinding extends NotificationBindingBase {
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
	private final RelativeLayout mboundView0;
    /**
     * Bit 0x1 is a change reported by the included binding, 0x2 a new view model and 0x4 a full
     * invalidate; the value is -1 until the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = new IncludedLayouts(13);
        // The include sits under the root (slot 0) and its binding goes into slot 1, which is why
        // slot 1 is cast to BottomNavigationBinding.
        sIncludes.setIncludes(0, new String[]{"bottom_navigation_binding"}, new int[]{1}, new int[]{R.layout.bottom_navigation_binding});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.notificationAppBarLayout, 2);
        sViewsWithIds.put(R.id.notificationToolBar, 3);
        sViewsWithIds.put(R.id.notificationLLToolbarTitle, 4);
        sViewsWithIds.put(R.id.notificationToolBarTitle, 5);
        sViewsWithIds.put(R.id.notificationBtnBack, 6);
        sViewsWithIds.put(R.id.imageN, 7);
        sViewsWithIds.put(R.id.notificationText1N, 8);
        sViewsWithIds.put(R.id.notificationText2N, 9);
        sViewsWithIds.put(R.id.notificationSwipeRefresh, 10);
        sViewsWithIds.put(R.id.notificationRV, 11);
        sViewsWithIds.put(R.id.notificationProgressBar, 12);
    }

    public NotificationBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }

    private NotificationBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 declares one observed field, local id 0, which onFieldChange casts to the included
        // BottomNavigationBinding.
        super(bindingComponent, root, 1, (BottomNavigationBinding) bindings[1],
                (AppCompatImageView) bindings[7], (AppBarLayout) bindings[2],
                (ImageButton) bindings[6], (LinearLayout) bindings[4],
                (ProgressBar) bindings[12], (RecyclerView) bindings[11],
                (OnlyVerticalSwipeRefreshLayout) bindings[10],
                (TextView) bindings[8], (TextView) bindings[9],
                (Toolbar) bindings[3], (TextView) bindings[5]);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigned rather than ORed, so earlier bits give way to the single full-invalidate
            // bit; the included binding is invalidated next so both redraw.
            mDirtyFlags = 4L;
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
        // Pending work in the included binding counts as pending work here.
        if (bottomNavigation.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 6 is the view model; any other id returns false.
        if (6 == variableId) {
            setViewModel((ProfileViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable ProfileViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onBottomNavFieldChange((BottomNavigationBinding) object, fieldId);
        }
        return false;
    }
    private boolean onBottomNavFieldChange(BottomNavigationBinding BottomNavigation, int fieldId) {
        // Only property id 0 of the included binding is handled: it sets 0x1 and returns true, so
        // a rebind is requested.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding uses the same lifecycle owner as this one.
        bottomNavigation.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProfileViewModel viewModel = mViewModel;

        // 0x6 matches a new view model (0x2) or a full invalidate (0x4).
        if ((dirtyFlags & 0x6L) != 0) {

            this.bottomNavigation.setViewModel(viewModel);
        }
        // Runs on every pass, whatever the flags, so the included binding applies its own pending
        // changes in the same pass.
        executeBindingsOn(bottomNavigation);
    }

}
