/*
 * Concrete binding of writers_list_fragment. mapBindings places the root in slot 0 and the view
 * with id rv in slot 1, which becomes the list field. The SearchStateViewModel arrives through
 * setViewModel, either directly or through setVariable. Two dirty bits are used: 0x1 marks a new
 * model and 0x2 marks invalidateAll. executeBindings clears both without writing to any view.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

/**
 * Binding of a list of authors; the fragment fills the list.
 */
public class UsersListFragmentBindingImpl extends UsersListFragmentBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot 1 for rv, with slot 0 for the root, is why mapBindings below is asked for 2 slots.
        sViewsWithIds.put(R.id.rv, 1);
    }

    private long mDirtyFlags = -1L;

    public UsersListFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private UsersListFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The cast requires the view with id rv to be a RecyclerView; otherwise construction
        // throws ClassCastException.
        super(bindingComponent, root, 0
                , (RecyclerView) bindings[1]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment replaces any pending 0x1 bit with 0x2; either value is non-zero, so
            // hasPendingBindings stays true.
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
        // Only this id is mapped to the model; any other id returns false, telling the caller this
        // layout has no such variable.
        if (27 == variableId) {
            setViewModel((SearchStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable SearchStateViewModel writersModel) {
        this.mWritersModel = writersModel;
        synchronized (this) {
            // OR keeps a pending invalidateAll bit, so 0x2 becomes 0x3 rather than 0x1.
            mDirtyFlags |= 0x1L;
        }
        // Property callbacks registered on the binding hear of the new model before the rebind is
        // scheduled.
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Read and clear happen under one lock, so a setViewModel racing with this call leaves its
        // bit set for the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
