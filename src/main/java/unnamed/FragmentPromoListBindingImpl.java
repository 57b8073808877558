/*
 * Turns the loading, empty and promoVisible flags of a PromoListStateViewModel into the visibility
 * of the header, the promoted list, the content layout and the progress bar. Each setViewModel
 * call and each change to a watched flag sets a bit in mDirtyFlags and requests a rebind.
 * executeBindings clears the bits under the lock, re-registers the three flags and sets all four
 * visibilities again. A null view model or null flag reads as false.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;

/**
 * Binds the books tab of the search: the promoted list, the results and the empty state follow the
 * view model's loading, empty and promoVisible flags.
 */
public class FragmentPromoListBindingImpl extends FragmentPromoListBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 5 and 6 of the bindings array are kept for header and rvPromote, which have ids
        // but no expressions. The constructor casts bindings[5] and bindings[6] accordingly.
        sViewsWithIds.put(R.id.header, 5);
        sViewsWithIds.put(R.id.rvPromote, 6);
    }

    @NonNull
    private final LinearLayout contentLayout;
    @NonNull
    private final ProgressBar progressBar;
    /**
     * Bits: 0x1 means the view model was replaced, 0x2 means everything must be rebound, and 0x4,
     * 0x8 and 0x10 mean loading, empty or promoVisible changed. -1 sets every bit until the first
     * bind.
     */
    private long mDirtyFlags = -1L;

    public FragmentPromoListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 slots, indices 0 to 6, as the constructor's casts expect.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private FragmentPromoListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 observable slots: 0 for loading, 1 for empty, 2 for promoVisible.
        super(bindingComponent, root, 3
                , (FrameLayout) bindings[2]
                , (RecyclerViewHeader) bindings[5]
                , (RecyclerView) bindings[3]
                , (RecyclerView) bindings[6]);
        this.contentLayout = (LinearLayout) bindings[1];
        this.progressBar = (ProgressBar) bindings[4];
        setRootTag(root);
        // Requests the first bind, so the visibilities are computed from the view model rather
        // than left as inflated.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the flags with 0x2, which is enough because executeBindings treats any of
            // its five bits the same.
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
        // 5 is the id of this layout's view model variable. Other ids are refused with false.
        if (5 == variableId) {
            setViewModel((PromoListStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable PromoListStateViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells observers that bindable property 5 changed, then schedules executeBindings.
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // each observed field tells a change of its value with field id 0
        if (fieldId != 0 || localFieldId >= 3) {
            return false;
        }
        synchronized (this) {
            // Local slot n sets bit 0x4 << n. For example, a change to promoVisible in slot 2 sets
            // 0x10.
            mDirtyFlags |= 0x4L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Taking and clearing the flags under one lock lets changes made during the bind mark
            // the binding dirty again instead of being lost.
            mDirtyFlags = 0;
        }
        PromoListStateViewModel viewModel = this.viewModel;
        if ((dirtyFlags & (0x1L | 0x2L | 0x4L | 0x8L | 0x10L)) != 0) {
            ObservableBoolean loading = viewModel != null ? viewModel.loading : null;
            ObservableBoolean empty = viewModel != null ? viewModel.empty : null;
            ObservableBoolean promote = viewModel != null ? viewModel.promoVisible : null;
            // Listens to the current view model's flags and stops listening to the previous one's,
            // so only the bound view model can trigger rebinds.
            updateRegistration(0, loading);
            updateRegistration(1, empty);
            updateRegistration(2, promote);
            boolean isLoading = loading != null && loading.get();
            boolean isEmpty = empty != null && empty.get();
            boolean isPromote = promote != null && promote.get();
            // the same rules as the poems tab (PromoteHeaderBinding)
            this.header.setVisibility(isPromote && !isEmpty ? View.VISIBLE : View.GONE);
            // For example, with promoVisible true and the other two flags false, the header shows
            // and rvPromote, contentLayout and progressBar are all gone.
            this.rvPromote.setVisibility(!isEmpty && !isPromote && !isLoading ? View.VISIBLE : View.GONE);
            this.contentLayout.setVisibility(isLoading && !isEmpty && !isPromote ? View.VISIBLE : View.GONE);
            this.progressBar.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }
}
