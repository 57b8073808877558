/*
 * Shows or hides four views from ObservableBoolean fields of two models. The clear button and
 * filter panel follow SearchFiltersViewModel, and the progress bar and empty text follow
 * SearchStateViewModel. Setters record which model changed in mDirtyFlags and request a rebind.
 * executeBindings then takes and clears the flags, registers a listener on each field it reads,
 * and sets visibility. When a registered field changes, onFieldChange sets that field's own bit,
 * so the next pass updates only its view.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;

/**
 * Binds the filtered search: the clear button while there is a query, the filters while they are
 * open, and the progress and empty text of the results.
 */
public class ActivitySearchWithFiltersBindingImpl extends ActivitySearchWithFiltersBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final ImageButton clearButton;
    @NonNull
    private final LinearLayout filtersLayout;
    @NonNull
    private final ProgressBar progressBar;
    @NonNull
    private final TextView emptyText;
    /**
     * Bits: 0x1 viewModel set, 0x2 stateViewModel set, 0x4 full rebind, 0x8 to 0x40 one per
     * observed field, local fields 0 to 3.
     */
    private long mDirtyFlags = -1L;

    public ActivitySearchWithFiltersBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Eight slots: the root at 0 and seven tagged views at 1 to 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private ActivitySearchWithFiltersBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four local fields, one for each ObservableBoolean registered in executeBindings.
        super(bindingComponent, root, 4
                , (RecyclerViewHeader) bindings[1]
                , (RecyclerView) bindings[2]
                , (EditText) bindings[3]);
        this.clearButton = (ImageButton) bindings[4];
        this.filtersLayout = (LinearLayout) bindings[5];
        this.progressBar = (ProgressBar) bindings[6];
        this.emptyText = (TextView) bindings[7];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, since 0x4 alone selects every block in executeBindings.
            mDirtyFlags = 0x4L;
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
        if (22 == variableId) {
            setViewModel((SearchFiltersViewModel) variable);
            return true;
        }
        if (27 == variableId) {
            setStateViewModel((SearchStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable SearchFiltersViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }

    @Override
    public void setStateViewModel(@Nullable SearchStateViewModel stateViewModel) {
        this.stateViewModel = stateViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // each observed field tells a change of its value with field id 0
        if (fieldId != 0 || localFieldId >= 4) {
            return false;
        }
        synchronized (this) {
            mDirtyFlags |= 0x8L << localFieldId;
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
        // Runs when the filters model is replaced, on a full rebind, or when queryNotEmpty
        // changed. updateRegistration moves local field 0's listener to the current field.
        if ((dirtyFlags & (0x1L | 0x4L | 0x8L)) != 0) {
            ObservableBoolean queryNotEmpty = viewModel != null ? viewModel.queryNotEmpty : null;
            updateRegistration(0, queryNotEmpty);
            // A null model, a null field or false all hide the button.
            this.clearButton.setVisibility(queryNotEmpty != null && queryNotEmpty.get() ? View.VISIBLE : View.GONE);
        }
        if ((dirtyFlags & (0x1L | 0x4L | 0x10L)) != 0) {
            ObservableBoolean filtersVisible = viewModel != null ? viewModel.filtersVisible : null;
            updateRegistration(1, filtersVisible);
            this.filtersLayout.setVisibility(filtersVisible != null && filtersVisible.get() ? View.VISIBLE : View.GONE);
        }
        // Same pattern for the state model: loading uses local field 2 (bit 0x20) and empty uses
        // local field 3 (bit 0x40).
        if ((dirtyFlags & (0x2L | 0x4L | 0x20L)) != 0) {
            ObservableBoolean loading = stateViewModel != null ? stateViewModel.loading : null;
            updateRegistration(2, loading);
            this.progressBar.setVisibility(loading != null && loading.get() ? View.VISIBLE : View.GONE);
        }
        if ((dirtyFlags & (0x2L | 0x4L | 0x40L)) != 0) {
            ObservableBoolean empty = stateViewModel != null ? stateViewModel.empty : null;
            updateRegistration(3, empty);
            this.emptyText.setVisibility(empty != null && empty.get() ? View.VISIBLE : View.GONE);
        }
    }
}
