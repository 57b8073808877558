/*
 * Drives the visibility of a header, a content layout, a promo list and a progress bar from a view
 * model's three ObservableBoolean flags: loading, empty and promote. Setting the view model or a
 * flag change ORs a bit into dirtyFlags under a lock and asks for a rebind. executeBindings then
 * takes and clears those bits, re-registers listeners on the view model's current observables,
 * works out each visibility and applies only those whose inputs were marked dirty.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravilia.android.R;

public class PromoteHeaderBinding extends FragmentPromoCategoryBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Gives the header and the promo list slots 5 and 6 in the bindings array that mapBindings
        // fills.
        sViewsWithIds.put(R.id.header, 5);
        sViewsWithIds.put(R.id.rvPromote, 6);
    }
    // Bits 0-2: loading, empty and promote fields; bit 3: view model; bit 4: invalidate all
    private long dirtyFlags = -1L;
    // views
    @NonNull
    private final android.widget.FrameLayout rootLayout;
    @NonNull
    private final android.widget.LinearLayout contentLayout;
    @NonNull
    private final android.widget.ProgressBar progressBar;

    // ViewModel Setters
    @Override
    public void setViewModel(@Nullable PromoCategoryStateViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 0x8 passes every mask in executeBindings, so a new view model recomputes all
            // four views.
            dirtyFlags |= 0x8L;
        }
        // 19 is the same id that setVariable matches for the view model.
        notifyPropertyChanged(19);
        super.requestRebind();
    }
    // ViewModel Change Listeners
    private boolean onLoadingChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        // fieldId 0 is the whole-object change an ObservableBoolean reports; returning true tells
        // the base class a rebind is needed, while other ids are ignored.
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onPromoteChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onEmptyChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    public PromoteHeaderBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots cover the root, the content layout, the list, the progress bar and the two
        // id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private PromoteHeaderBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is the number of observed local fields, slots 0 to 2 in onFieldChange.
        super(bindingComponent, root, 3
            , (android.widget.FrameLayout) bindings[2]
            , (com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
        );
        this.header.setTag(null);
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.contentLayout = (android.widget.LinearLayout) bindings[1];
        this.contentLayout.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[4];
        this.progressBar.setTag(null);
        this.rvPromote.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings computes every visibility.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, since 0x10 alone already passes the 0x1f, 0x1a and 0x1e
                // masks.
                dirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (19 == variableId) {
            setViewModel((PromoCategoryStateViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers match the updateRegistration calls: 0 loading, 1 empty, 2 promote.
        switch (localFieldId) {
            case 0 :
                return onLoadingChanged((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onEmptyChanged((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onPromoteChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the bits under the lock, so a change that arrives while views are
        // being set raises fresh bits for the next pass.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        PromoCategoryStateViewModel viewModel = this.viewModel;
        boolean viewModelLoadingGetValue;
        int progressBarVisibility;
        boolean notEmpty;
        androidx.databinding.ObservableBoolean viewModelPromote;
        boolean viewModelPromoteGetValue;

        // Mask 0x1f is any of bits 0 to 4; 0x1a is empty, view model or full refresh; 0x1e adds
        // promote to those.
        if ((dirtyFlags & 0x1fL) != 0) {
            androidx.databinding.ObservableBoolean viewModelLoading;
            androidx.databinding.ObservableBoolean viewModelEmpty;
            if (viewModel != null) {
                viewModelLoading = viewModel.loading;
                viewModelEmpty = viewModel.empty;
            }
            else {
                viewModelLoading = null;
                viewModelEmpty = null;
            }
            // Re-registers on every pass so listeners follow the current view model's observables;
            // a null view model reads every flag as false.
            updateRegistration(0, viewModelLoading);
            updateRegistration(1, viewModelEmpty);

            if (viewModelLoading != null) {
                // read viewModel.loading
                viewModelLoadingGetValue = viewModelLoading.get();
            }
            else {
                viewModelLoadingGetValue = false;
            }
            if ((dirtyFlags & 0x1fL) != 0) {
                // Bits above 0x10 record which branch each condition took; later steps test
                // 0x40000, 0x10000 and 0x400 to decide whether notPromote and notLoading are
                // computed.
                dirtyFlags |= viewModelLoadingGetValue ? 0x100L : 0x80L;
            }

            boolean viewModelEmptyGetValue;
            if (viewModelEmpty != null) {
                // read viewModel.empty
                viewModelEmptyGetValue = viewModelEmpty.get();
            }
            else {
                viewModelEmptyGetValue = false;
            }
            if ((dirtyFlags & 0x1aL) != 0) {
                dirtyFlags |= viewModelEmptyGetValue ? 0x1000L : 0x800L;
            }
            // With empty false the progress bar is GONE; with empty true it is VISIBLE. A
            // loading-only change (0x1) does not touch it.
            progressBarVisibility = (dirtyFlags & 0x1aL) != 0 && !viewModelEmptyGetValue ? View.GONE : View.VISIBLE;
            notEmpty = !viewModelEmptyGetValue;
            if ((dirtyFlags & 0x1fL) != 0) {
                if (notEmpty) {
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x20000L;
                }
            }

            // Promote is read here only when empty, promote, view model or full refresh is dirty;
            // otherwise it stays false until the 0x40000 step below re-reads it.
            if ((dirtyFlags & 0x1eL) != 0) {
                if (viewModel != null) {
                    viewModelPromote = viewModel.promote;
                }
                else {
                    viewModelPromote = null;
                }
                updateRegistration(2, viewModelPromote);

                if (viewModelPromote != null) {
                    // read viewModel.promote
                    viewModelPromoteGetValue = viewModelPromote.get();
                }
                else {
                    viewModelPromoteGetValue = false;
                }
                if ((dirtyFlags & 0x1eL) != 0) {
                    if (viewModelPromoteGetValue) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }
            }
            else {
                viewModelPromoteGetValue = false;
                viewModelPromote = null;
            }
        }
        else {
            // With no input bit dirty, these defaults are never applied, because every
            // setVisibility guard lies inside 0x1f.
            notEmpty = false;
            progressBarVisibility = 0;
            viewModelPromoteGetValue = false;
            viewModelLoadingGetValue = false;
            viewModelPromote = null;
        }

        boolean loadingAndNotEmpty;
        if ((dirtyFlags & 0x1fL) != 0) {
            if (viewModelLoadingGetValue) {
                loadingAndNotEmpty = notEmpty;
            }
            else {
                loadingAndNotEmpty = false;
            }
            if ((dirtyFlags & 0x1fL) != 0) {
                if (loadingAndNotEmpty) {
                        dirtyFlags |= 0x10000L;
                }
                else {
                        dirtyFlags |= 0x8000L;
                }
            }
        }
        else {
            loadingAndNotEmpty = false;
        }

        boolean notPromote;
        // Set when notEmpty held, so promote is read even on a loading-only change.
        if ((dirtyFlags & 0x40000L) != 0) {
            if (viewModel != null) {
                viewModelPromote = viewModel.promote;
            }
            updateRegistration(2, viewModelPromote);
            if (viewModelPromote != null) {
                viewModelPromoteGetValue = viewModelPromote.get();
            }
            if ((dirtyFlags & 0x1eL) != 0) {
                dirtyFlags |= viewModelPromoteGetValue ? 0x40L : 0x20L;
            }
            notPromote = !viewModelPromoteGetValue;
        }
        else {
            notPromote = false;
        }

        boolean notEmptyAndNotPromote;
        if ((dirtyFlags & 0x1fL) != 0) {
            if (notEmpty) {
                notEmptyAndNotPromote = notPromote;
            }
            else {
                notEmptyAndNotPromote = false;
            }
            if ((dirtyFlags & 0x1fL) != 0) {
                if (notEmptyAndNotPromote) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
        }
        else {
            notEmptyAndNotPromote = false;
        }

        boolean notLoading;
        if ((dirtyFlags & 0x400L) != 0) {
            notLoading = !viewModelLoadingGetValue;
        }
        else {
            notLoading = false;
        }

        // Set when loading and not empty both held; promote is read again so notPromote reflects
        // it on this path.
        if ((dirtyFlags & 0x10000L) != 0) {
            if (viewModel != null) {
                viewModelPromote = viewModel.promote;
            }
            updateRegistration(2, viewModelPromote);
            if (viewModelPromote != null) {
                viewModelPromoteGetValue = viewModelPromote.get();
            }
            if ((dirtyFlags & 0x1eL) != 0) {
                dirtyFlags |= viewModelPromoteGetValue ? 0x40L : 0x20L;
            }
            notPromote = !viewModelPromoteGetValue;
        }

        int rvPromoteVisibility;
        int contentLayoutVisibility;
        if ((dirtyFlags & 0x1fL) != 0) {
            // After this step rvPromote is VISIBLE only when empty, promote and loading are all
            // false; for example loading false, empty false, promote false gives VISIBLE.
            if (!notEmptyAndNotPromote) {
                notLoading = false;
            }
            // After this step contentLayout is VISIBLE only when loading is true and empty and
            // promote are false; for example loading true, empty false, promote false gives
            // VISIBLE and hides rvPromote.
            if (!loadingAndNotEmpty) {
                notPromote = false;
            }
            if ((dirtyFlags & 0x1fL) != 0) {
                dirtyFlags |= notLoading ? 0x100000L : 0x80000L;
            }
            if ((dirtyFlags & 0x1fL) != 0) {
                dirtyFlags |= notPromote ? 0x400000L : 0x200000L;
            }
            rvPromoteVisibility = notLoading ? View.VISIBLE : View.GONE;
            if (!notPromote) {
                contentLayoutVisibility = View.GONE;
            }
            else {
                contentLayoutVisibility = View.VISIBLE;
            }
        }
        else {
            rvPromoteVisibility = 0;
            contentLayoutVisibility = 0;
        }

        int headerVisibility;
        if ((dirtyFlags & 0x1eL) != 0) {
            // The header is VISIBLE only when promote is true and empty is false; for example
            // promote true, empty false shows the header while both lists above are GONE.
            if (!viewModelPromoteGetValue) {
                notEmpty = false;
            }
            if ((dirtyFlags & 0x1eL) != 0) {
                dirtyFlags |= notEmpty ? 0x4000L : 0x2000L;
            }
            headerVisibility = notEmpty ? View.VISIBLE : View.GONE;
        }
        else {
            headerVisibility = 0;
        }

        if ((dirtyFlags & 0x1eL) != 0) {
            this.header.setVisibility(headerVisibility);
        }
        if ((dirtyFlags & 0x1fL) != 0) {
            this.contentLayout.setVisibility(contentLayoutVisibility);
            this.rvPromote.setVisibility(rvPromoteVisibility);
        }
        if ((dirtyFlags & 0x1aL) != 0) {
            this.progressBar.setVisibility(progressBarVisibility);
        }
    }
}
