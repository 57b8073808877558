/*
 * Binds the documentation screen to four observable fields of a DocumentationViewModel: title,
 * description, loading and itemOpened, registered as local fields 0 to 3. setViewModel,
 * invalidateAll and onFieldChange set dirty bits under the lock and request a rebind.
 * executeBindings then refreshes only the views whose group bit is set, or all of them when the
 * model bit 0x1 or the full-rebind bit 0x2 is set.
 */
package unnamed;

import android.text.Spanned;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

/**
 * Binds a document: its title, the progress while it loads, and the text of the item opened.
 */
public class DocumentationBindingImpl extends DocumentationBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // Maps each view id to its slot in the seven-slot array that the constructor reads.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rulesActivityBtnBack, 1);
        sViewsWithIds.put(R.id.rulesActivityPb, 2);
        sViewsWithIds.put(R.id.rulesActivityTitle, 3);
        sViewsWithIds.put(R.id.rulesActivityTv, 4);
        sViewsWithIds.put(R.id.rv, 5);
        sViewsWithIds.put(R.id.scrollView, 6);
    }

    /**
     * Bits: 0x1 model replaced, 0x2 full rebind, 0x4 title, 0x8 description, 0x10 loading, 0x20
     * itemOpened changed.
     */
    private long mDirtyFlags = -1L;

    public DocumentationBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private DocumentationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 local fields, one per observed view model field; onFieldChange rejects any higher id.
        super(bindingComponent, root, 4
                , (ImageButton) bindings[1]
                , (ProgressBar) bindings[2]
                , (TextView) bindings[3]
                , (TextView) bindings[4]
                , (RecyclerView) bindings[5]
                , (ScrollView) bindings[6]);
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
        if (28 == variableId) {
            setViewModel((DocumentationViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable DocumentationViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // each observed field tells a change of its value with field id 0
        if (fieldId != 0 || localFieldId >= 4) {
            return false;
        }
        synchronized (this) {
            // Field n maps to bit 0x4 << n; for example, loading is field 2 and gives 0x10.
            mDirtyFlags |= 0x4L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reading and clearing under the lock means a field change during the pass sets new
            // bits for the next rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DocumentationViewModel viewModel = this.viewModel;
        if ((dirtyFlags & (0x1L | 0x2L | 0x4L)) != 0) {
            ObservableField<String> title = viewModel != null ? viewModel.title : null;
            // Moves the slot 0 listener to the current model's title, or removes it when there is
            // no model.
            updateRegistration(0, title);
            TextViewBindingAdapter.setText(this.rulesActivityTitle, title != null ? title.get() : null);
        }
        if ((dirtyFlags & (0x1L | 0x2L | 0x8L)) != 0) {
            ObservableField<Spanned> description = viewModel != null ? viewModel.description : null;
            updateRegistration(1, description);
            // description is a Spanned, so styled text keeps its spans when set on the TextView.
            TextViewBindingAdapter.setText(this.rulesActivityTv, description != null ? description.get() : null);
        }
        if ((dirtyFlags & (0x1L | 0x2L | 0x10L)) != 0) {
            ObservableBoolean loading = viewModel != null ? viewModel.loading : null;
            updateRegistration(2, loading);
            // GONE rather than INVISIBLE, so the bar takes no space while not loading or when
            // there is no model.
            this.rulesActivityPb.setVisibility(loading != null && loading.get() ? View.VISIBLE : View.GONE);
        }
        if ((dirtyFlags & (0x1L | 0x2L | 0x20L)) != 0) {
            ObservableBoolean itemOpened = viewModel != null ? viewModel.itemOpened : null;
            updateRegistration(3, itemOpened);
            // The same TextView gets its text from description above and its visibility here; with
            // no item opened it stays GONE even when a description is set.
            this.rulesActivityTv.setVisibility(itemOpened != null && itemOpened.get() ? View.VISIBLE : View.GONE);
        }
    }
}
