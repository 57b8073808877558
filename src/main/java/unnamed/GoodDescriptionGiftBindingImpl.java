/*
 * Carries the cards view model down to the included card binding. Setting the model or
 * invalidating marks a bit in mDirtyFlags and requests a rebind. executeBindings later takes and
 * clears those bits under a lock, pushes the model to the child when either bit is set, then runs
 * the child's own pending bindings. Lifecycle owner and invalidation are forwarded to the child so
 * both stay in step.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.bravilia.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of the Pro gift offer: hands the cards view model on to the included cards list.
 */
public class GoodDescriptionGiftBindingImpl extends GoodDescriptionGiftBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // There are fifteen binding slots. Slot 0 is the root, which includes the card layout as
        // slot 1. The ids below fill slots 2 to 14, matching the casts in the private constructor.
        sIncludes = new ViewDataBinding.IncludedLayouts(15);
        sIncludes.setIncludes(0, new String[] {"pay_card_navigation_binding"}, new int[] {1},
                new int[] {R.layout.pay_card_navigation_binding});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.goodDescriptionGiftBtnBack, 2);
        sViewsWithIds.put(R.id.goodDescriptionGiftBtnBuyMonth, 3);
        sViewsWithIds.put(R.id.goodDescriptionGiftBtnBuyShadowMonth, 4);
        sViewsWithIds.put(R.id.goodDescriptionGiftBtnBuyShadowYear, 5);
        sViewsWithIds.put(R.id.goodDescriptionGiftBtnBuyYear, 6);
        sViewsWithIds.put(R.id.goodDescriptionGiftCiMainUserAvatarMonth, 7);
        sViewsWithIds.put(R.id.goodDescriptionGiftCiMainUserAvatarMsg, 8);
        sViewsWithIds.put(R.id.goodDescriptionGiftCiMainUserAvatarYear, 9);
        sViewsWithIds.put(R.id.goodDescriptionGiftFlMessage, 10);
        sViewsWithIds.put(R.id.goodDescriptionGiftGiftBtnBuy, 11);
        sViewsWithIds.put(R.id.goodDescriptionGiftGiftEtMsg, 12);
        sViewsWithIds.put(R.id.goodDescriptionGiftGiftTvTitle, 13);
        sViewsWithIds.put(R.id.goodDescriptionGiftSvDescription, 14);
    }

    /**
     * Overwritten to 0x2 by invalidateAll in the constructor. Bit 0x1 marks a model change and bit
     * 0x2 a full invalidation.
     */
    private long mDirtyFlags = -1L;

    public GoodDescriptionGiftBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view and fills the array from sIncludes and sViewsWithIds
        // before any field is set.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }

    private GoodDescriptionGiftBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (PayCardNavigationBinding) bindings[1]
                , (ImageButton) bindings[2]
                , (Button) bindings[3]
                , (AppCompatImageView) bindings[4]
                , (AppCompatImageView) bindings[5]
                , (Button) bindings[6]
                , (CircleImageView) bindings[7]
                , (CircleImageView) bindings[8]
                , (CircleImageView) bindings[9]
                , (FrameLayout) bindings[10]
                , (Button) bindings[11]
                , (EditText) bindings[12]
                , (TextView) bindings[13]
                , (ScrollView) bindings[14]);
        setRootTag(root);
        // Schedules the first pass, so the child receives the model, or null if none has been set
        // yet.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // An assignment, not an OR, because a full invalidation already covers any pending
            // model change.
            mDirtyFlags = 0x2L;
        }
        cardsLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Reports pending work even when only the child has it, so anyone waiting on this
            // binding also waits for the card list.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (cardsLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only variable id 7 is accepted, the same id notified in setListViewModel. A value of the
        // wrong type throws ClassCastException at the cast.
        if (7 == variableId) {
            setListViewModel((CardsViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setListViewModel(@Nullable CardsViewModel listViewModel) {
        this.listViewModel = listViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // notifyPropertyChanged informs observers registered on this binding. requestRebind then
        // schedules executeBindings.
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The child gets the same owner so its lifecycle-aware data follows this screen.
        cardsLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are watched, since the local field count is zero, so there is never
        // a change to handle.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // The flags are read and cleared under the lock. A setter called after this snapshot
            // sets new bits and triggers another pass.
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & (0x1L | 0x2L)) != 0) {
            this.cardsLayout.setViewModel(listViewModel);
        }
        // Runs the child's pending bindings even when no bit was set, since the child may have
        // changes of its own.
        executeBindingsOn(cardsLayout);
    }
}
