/*
 * Binds the saved-cards layout to a CardsViewModel. It watches the model's purchaseRequested flag
 * to show or hide the pay button, and sends pay button clicks to the model. Setting the model, a
 * change of the flag, or invalidateAll each set a bit in mDirtyFlags and request a rebind.
 * executeBindings then reads and clears the bits and updates the button.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the saved-cards list, which the screen fills (BaseActivity.bindRecyclerView), and the pay
 * button, shown once a purchase is requested with a selected card; it confirms that card.
 */
public class PayCardNavigationBindingImpl extends PayCardNavigationBinding implements BindingClickListener.ClickHandler {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final Button payButton;
    /**
     * The bits are 0x1 for a new viewModel, 0x2 for a full rebind and 0x4 for a purchaseRequested
     * change. The field starts at all ones, but the constructor's invalidateAll replaces that with
     * 0x2.
     */
    private long mDirtyFlags = -1L;

    public PayCardNavigationBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings gathers the layout's views into an array of 3, with the card list at index 1
        // and the pay button at index 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private PayCardNavigationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed fields: only purchaseRequested, as local field 0.
        super(bindingComponent, root, 1
                , (RecyclerView) bindings[1]);
        this.payButton = (Button) bindings[2];
        // Source id 1 comes back to onClick, which ignores it because the button is the only
        // clickable view.
        this.payButton.setOnClickListener(new BindingClickListener(this, 1));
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
        // Variable id 7 is the id that setViewModel announces through notifyPropertyChanged.
        if (7 == variableId) {
            setViewModel((CardsViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable CardsViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // purchaseRequested tells a change of its value with field id 0
        if (localFieldId != 0 || fieldId != 0) {
            return false;
        }
        synchronized (this) {
            mDirtyFlags |= 0x4L;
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
        // Any of the three bits reruns this block, so a new model, a flag change and a full rebind
        // all take the same path.
        if ((dirtyFlags & 0x7L) != 0) {
            ObservableBoolean purchaseRequested = viewModel != null ? viewModel.purchaseRequested : null;
            // Moves the observation to the current model's flag and drops the flag of a replaced
            // model. With a null model, nothing is observed.
            updateRegistration(0, purchaseRequested);
            // The button is visible only when the flag exists and is true, so a null model hides
            // it.
            payButton.setVisibility(purchaseRequested != null && purchaseRequested.get() ? View.VISIBLE : View.GONE);
        }
    }

    /** The pay button pays with the selected card. */
    @Override
    public final void onClick(int sourceId, View view) {
        if (viewModel != null) {
            viewModel.confirmSelection();
        }
    }
}
