/*
 * Binds one saved card row: setItem stores a BankCard (bit 0x1), and executeBindings shows its
 * payment system icon and card mask. setChoiceCard stores the CardsViewModel (bit 0x2), which only
 * the tap handler reads. The row's click listener is attached on a full rebind. On a tap it passes
 * the current card to selectCard, so a recycled row selects whatever card it holds at that moment.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bravilia.android.objects.BankCard;
import com.bravilia.android.support.BindingAdapters;

/**
 * One saved card to pay with: its payment system and number mask; a tap selects it.
 */
public class AdapterChoiceCardListBindingImpl extends AdapterChoiceCardListBinding implements BindingClickListener.ClickHandler {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final ImageView paySystemImage;
    @NonNull
    private final TextView cardMaskText;
    @NonNull
    private final View.OnClickListener mRowClick;
    /**
     * Bits: 0x1 item, 0x2 choiceCard, 0x4 full rebind.
     */
    private long mDirtyFlags = -1L;

    public AdapterChoiceCardListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private AdapterChoiceCardListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.paySystemImage = (ImageView) bindings[1];
        this.cardMaskText = (TextView) bindings[2];
        setRootTag(root);
        // Source id 1 is the whole row; onClick switches on this id.
        this.mRowClick = new BindingClickListener(this, 1);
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
        // Id 15 is the card and id 7 the cards model; any other id returns false.
        if (15 == variableId) {
            setItem((BankCard) variable);
            return true;
        }
        if (7 == variableId) {
            setChoiceCard((CardsViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setItem(@Nullable BankCard item) {
        this.mItem = item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }

    @Override
    public void setChoiceCard(@Nullable CardsViewModel choiceCard) {
        this.mChoiceCard = choiceCard;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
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
        BankCard item = this.mItem;
        // Runs when the card changes or on a full rebind; a null card clears both views.
        if ((dirtyFlags & (0x1L | 0x4L)) != 0) {
            BindingAdapters.setPicPaySystem(this.paySystemImage, item != null ? item.getPaySystem() : null);
            TextViewBindingAdapter.setText(this.cardMaskText, item != null ? item.getCardMask() : null);
        }
        // Attached once; the listener reads the fields at tap time, so a new card needs no new
        // listener.
        if ((dirtyFlags & 0x4L) != 0) {
            getRoot().setOnClickListener(mRowClick);
        }
    }

    /** A tap on the row selects its card. */
    @Override
    public final void onClick(int sourceId, View view) {
        switch (sourceId) {
            case 1:
                // With no model, a tap does nothing; a null mItem is still passed on when a model
                // is set.
                if (mChoiceCard != null) {
                    mChoiceCard.selectCard(mItem);
                }
                break;
        }
    }
}
