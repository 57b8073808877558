/*
 * Drives a progress bar and an empty-state text from two observable flags of SearchStateViewModel.
 * Each flag has its own dirty bit and its own block in executeBindings. A change to loading
 * therefore touches only the progress bar, and a change to empty only the text. A new view model
 * or a full invalidation runs both blocks. A null view model or null flag hides the view.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

/**
 * A list of users: the progress while it loads and the empty text when nothing came.
 */
public class FragmentUsersListBindingImpl extends FragmentUsersListBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // booksListRv has an id but no expression, so it gets the fixed slot 2 that the
        // constructor casts.
        sViewsWithIds.put(R.id.booksListRv, 2);
    }

    /**
     * 0x1 means the view model was replaced, 0x2 means everything must be rebound, 0x4 means
     * loading changed and 0x8 means empty changed. -1 marks every bit dirty before the first bind.
     */
    private long mDirtyFlags = -1L;

    public FragmentUsersListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 slots, indices 0 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private FragmentUsersListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 local field slots: 0 for loading, 1 for empty.
        super(bindingComponent, root, 2
                , (ProgressBar) bindings[1]
                , (RecyclerView) bindings[2]
                , (TextView) bindings[3]);
        setRootTag(root);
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
        // 27 is the id of the view model variable; any other id returns false.
        if (27 == variableId) {
            setViewModel((SearchStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable SearchStateViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // each observed field tells a change of its value with field id 0
        if (fieldId != 0 || localFieldId >= 2) {
            return false;
        }
        synchronized (this) {
            // Slot 0 sets 0x4 and slot 1 sets 0x4 << 1 = 0x8.
            mDirtyFlags |= 0x4L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Runs for a new view model (0x1), a full invalidation (0x2) or a change to loading (0x4).
        if ((dirtyFlags & (0x1L | 0x2L | 0x4L)) != 0) {
            ObservableBoolean loading = mViewModel != null ? mViewModel.loading : null;
            updateRegistration(0, loading);
            this.progressBar.setVisibility(loading != null && loading.get() ? View.VISIBLE : View.GONE);
        }
        // Runs for 0x1, 0x2 or a change to empty (0x8), independently of the loading block.
        if ((dirtyFlags & (0x1L | 0x2L | 0x8L)) != 0) {
            ObservableBoolean empty = mViewModel != null ? mViewModel.empty : null;
            updateRegistration(1, empty);
            this.emptyText.setVisibility(empty != null && empty.get() ? View.VISIBLE : View.GONE);
        }
    }
}
