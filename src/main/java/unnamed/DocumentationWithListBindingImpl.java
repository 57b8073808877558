/*
 * Binds one document row to a DocumentItem and the DocumentationViewModel. The setters set dirty
 * bits and request a rebind. executeBindings shows the item's title when the item changes and
 * attaches the click listener only on a full rebind. The click reaches onClick through
 * BindingClickListener with source id 1.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

/**
 * One item of a document: its title; a tap opens it in the view model.
 */
public class DocumentationWithListBindingImpl extends DocumentationWithListBinding implements BindingClickListener.ClickHandler {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final View.OnClickListener mItemClick;
    /**
     * Bits: 0x1 item replaced, 0x2 model replaced, 0x4 full rebind.
     */
    private long mDirtyFlags = -1L;

    public DocumentationWithListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // A two-slot array; slot 1 holds the title view passed to the superclass.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private DocumentationWithListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields: neither the item nor the model is observed, so onFieldChange always
        // returns false.
        super(bindingComponent, root, 0
                , (TextView) bindings[1]);
        setRootTag(root);
        this.mItemClick = new BindingClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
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
        // 15 and 28 are the same ids the setters report through notifyPropertyChanged.
        if (15 == variableId) {
            setItem((DocumentItem) variable);
            return true;
        }
        if (28 == variableId) {
            setModel((DocumentationViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setItem(@Nullable DocumentItem item) {
        this.item = item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }

    @Override
    public void setModel(@Nullable DocumentationViewModel model) {
        this.model = model;
        synchronized (this) {
            // No view depends on the model alone; it is read only when a click arrives.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & (0x1L | 0x4L)) != 0) {
            // With no item, the title is set to null.
            TextViewBindingAdapter.setText(this.textView, item != null ? item.getTitle() : null);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Attached once per full rebind; the listener looks up item and model at click time.
            this.textView.setOnClickListener(mItemClick);
        }
    }

    /** A tap opens the item. */
    @Override
    public final void onClick(int sourceId, View view) {
        switch (sourceId) {
            case 1:
                // Both must be set, so a click before the adapter supplies an item and a model
                // does nothing.
                if (model != null && item != null) {
                    model.populate(item);
                }
                break;
        }
    }
}
