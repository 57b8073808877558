/*
 * Wraps the promotion payment layout and forwards a CardsViewModel to the included
 * pay_card_navigation_binding, held as cardsLayout. setViewModel and invalidateAll set dirty bits
 * and request a rebind. executeBindings hands the model to the included binding, then runs that
 * binding's own pending work. invalidateAll, hasPendingBindings and setLifecycleOwner are each
 * passed on to the included binding, so the two stay in step.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.support.custom.CustomFontCheckBox;

import com.makeramen.roundedimageview.RoundedImageView;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of the payment for a book's promotion: hands the cards view model on to the included
 * cards list.
 */
public class ChoiceTypePayBindingImpl extends ChoiceTypePayBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // 19 binding slots, the same count given to mapBindings. The include entry places the
        // included layout's binding, found under slot 0, into slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(19);
        sIncludes.setIncludes(0, new String[] {"pay_card_navigation_binding"}, new int[] {1},
                new int[] {R.layout.pay_card_navigation_binding});
        sViewsWithIds = new SparseIntArray();
        // Views found by id go to fixed slots 3 to 18; slots 2 and 9 are not in this table.
        sViewsWithIds.put(R.id.promoChoiceTypeBtnBack, 3);
        sViewsWithIds.put(R.id.promoChoiceTypeCbOffer, 4);
        sViewsWithIds.put(R.id.promoChoiceTypeIvPromoIcon, 5);
        sViewsWithIds.put(R.id.promoChoiceTypeLlSelectPromo, 6);
        sViewsWithIds.put(R.id.promoChoiceTypePayCoverBook, 7);
        sViewsWithIds.put(R.id.promoChoiceTypePayTitleBook, 8);
        sViewsWithIds.put(R.id.promoChoiceTypePayGenresBook, 10);
        sViewsWithIds.put(R.id.promoChoiceTypePayUserAvatar, 11);
        sViewsWithIds.put(R.id.promoChoiceTypePayUserName, 12);
        sViewsWithIds.put(R.id.promoChoiceTypeRlPayBankCard, 13);
        sViewsWithIds.put(R.id.promoChoiceTypeRvHavePromotion, 14);
        sViewsWithIds.put(R.id.promoChoiceTypeTvPromoName, 15);
        sViewsWithIds.put(R.id.promoChoiceTypeTvPromoDays, 16);
        sViewsWithIds.put(R.id.promoChoiceTypeTvBtnPromoChange, 17);
        sViewsWithIds.put(R.id.promoChoiceTypeTvOfferLegacy, 18);
    }

    /**
     * Bits: 0x1 model replaced, 0x2 full rebind.
     */
    private long mDirtyFlags = -1L;

    public ChoiceTypePayBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }

    private ChoiceTypePayBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields, because nothing of the model is observed here. The slot order must match
        // the superclass constructor's parameters, since each slot is cast to that parameter's
        // type.
        super(bindingComponent, root, 0
                , (PayCardNavigationBinding) bindings[1]
                , (AppCompatImageView) bindings[2]
                , (ImageButton) bindings[3]
                , (CustomFontCheckBox) bindings[4]
                , (ImageView) bindings[5]
                , (LinearLayout) bindings[6]
                , (RoundedImageView) bindings[7]
                , (TextView) bindings[8]
                , (LinearLayout) bindings[9]
                , (TextView) bindings[10]
                , (CircleImageView) bindings[11]
                , (TextView) bindings[12]
                , (RelativeLayout) bindings[13]
                , (RecyclerView) bindings[14]
                , (TextView) bindings[15]
                , (TextView) bindings[16]
                , (TextView) bindings[17]
                , (TextView) bindings[18]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        // Invalidating the included binding as well makes a full rebind redraw the cards list, not
        // only send the model to it again.
        cardsLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding counts as pending here, because executeBindings
        // runs it.
        if (cardsLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (7 == variableId) {
            setViewModel((CardsViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable CardsViewModel model) {
        this.mModel = model;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Gives the included binding the same owner, so both bindings share one lifecycle.
        cardsLayout.setLifecycleOwner(lifecycleOwner);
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
        if ((dirtyFlags & (0x1L | 0x2L)) != 0) {
            // Runs on a model change or a full rebind; a null model is passed on as null.
            this.cardsLayout.setViewModel(mModel);
        }
        // Runs on every pass, even when none of this binding's bits were set, so the included
        // binding's own pending changes are applied here too.
        executeBindingsOn(cardsLayout);
    }
}
