/*
 * Binds one saved-card row to a BankCard and a CardsViewModel. The two setters set dirty bits and
 * request a rebind. executeBindings redraws the card's image, mask and default box when the card
 * changes, and attaches the two click listeners only on a full rebind. Clicks come back through
 * BindingClickListener as onClick with source id 1 or 2, which passes the current card to the view
 * model.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bravilia.android.objects.BankCard;
import com.bravilia.android.support.BindingAdapters;
import com.bravilia.android.support.custom.CustomFontCheckBox;

/**
 * One saved card: its payment system, number mask and default mark; the default box and the
 * delete button go to the cards view model.
 */
public class CardListBindingImpl extends CardListBinding implements BindingClickListener.ClickHandler {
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
    private final CustomFontCheckBox defaultPayBox;
    @NonNull
    private final ImageButton deleteButton;
    @NonNull
    private final View.OnClickListener mDefaultClick;
    @NonNull
    private final View.OnClickListener mDeleteClick;
    /**
     * Bits: 0x1 card replaced, 0x2 listener replaced, 0x4 full rebind.
     */
    private long mDirtyFlags = -1L;

    public CardListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private CardListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields: the card is read once per pass, not observed, so onFieldChange has
        // nothing to handle.
        super(bindingComponent, root, 0);
        this.paySystemImage = (ImageView) bindings[1];
        this.cardMaskText = (TextView) bindings[2];
        this.defaultPayBox = (CustomFontCheckBox) bindings[3];
        this.deleteButton = (ImageButton) bindings[4];
        setRootTag(root);
        // Source ids 1 and 2 are the values onClick switches on to tell the default box from the
        // delete button.
        this.mDefaultClick = new BindingClickListener(this, 1);
        this.mDeleteClick = new BindingClickListener(this, 2);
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
        // 15 and 7 are the same ids the setters report through notifyPropertyChanged; any other id
        // is refused with false.
        if (15 == variableId) {
            setItem((BankCard) variable);
            return true;
        }
        if (7 == variableId) {
            setListener((CardsViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setItem(@Nullable BankCard item) {
        this.item = item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }

    @Override
    public void setListener(@Nullable CardsViewModel listener) {
        this.listener = listener;
        synchronized (this) {
            // No view is redrawn from the listener alone, since the click handler reads this field
            // only when a click arrives.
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
        BankCard item = this.item;
        // Runs on a card change or a full rebind; with no card, each of the three views is given
        // null.
        if ((dirtyFlags & (0x1L | 0x4L)) != 0) {
            BindingAdapters.setPicPaySystem(this.paySystemImage, item != null ? item.getPaySystem() : null);
            TextViewBindingAdapter.setText(this.cardMaskText, item != null ? item.getCardMask() : null);
            BindingAdapters.setDefaultPay(this.defaultPayBox, item != null ? item.getDefaultPay() : null);
        }
        // Attached only on a full rebind. The listeners look up item and listener at click time,
        // so later setter calls do not need to attach them again.
        if ((dirtyFlags & 0x4L) != 0) {
            this.defaultPayBox.setOnClickListener(mDefaultClick);
            this.deleteButton.setOnClickListener(mDeleteClick);
        }
    }

    /** The default box and the delete button of this card. */
    @Override
    public final void onClick(int sourceId, View view) {
        switch (sourceId) {
            case 1:
                // The click is dropped when no listener is set; item may still be null and is
                // passed as is.
                if (listener != null) {
                    listener.onCheckedChanged(item);
                }
                break;
            case 2:
                if (listener != null) {
                    listener.requestDeleteConfirmation(item);
                }
                break;
        }
    }
}
