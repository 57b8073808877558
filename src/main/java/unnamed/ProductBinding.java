/*
 * Keeps a subscription product screen's views in step with two observed models: a
 * SubscriptionViewModel that supplies SKU details and a trial flag, and a ProfileViewModel that
 * supplies an avatar URL. Setters and field-change callbacks only OR bits into mDirtyFlags under
 * the instance lock and then request a rebind. executeBindings later takes and clears those bits,
 * recomputes only the values whose masks they hit, re-registers listeners on the current
 * observables and writes the affected views. Each observable has a fixed local id (0–5) that
 * updateRegistration and onFieldChange share, and each id owns one dirty bit.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.anjlab.android.iab.v3.SkuDetails;
import com.bravilia.android.R;
import com.bravilia.android.profile.good.SubscriptionViewModel;
import com.bravilia.android.support.BindingAdapters;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProductBinding extends GoodDescriptionPlayBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    private final FrameLayout radioFrame;
    @NonNull
    private final FrameLayout rootFrame;
    @NonNull
    private final TextView descriptionText;
    @NonNull
    private final Button buttonA;
    @NonNull
    private final Button buttonB;

    /**
     * Bit map: 1 product, 2 year SKU, 4 six-month SKU, 8 trial flag, 16 month SKU, 32 avatar URL,
     * 0x40 good replaced, 0x80 viewModel replaced, 0x100 full invalidation. Starting at -1 keeps
     * hasPendingBindings true until the constructor's invalidateAll sets 0x100.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.btnRestore, 6);
        sViewsWithIds.put(R.id.goodDescriptionBtnBack, 7);
        sViewsWithIds.put(R.id.goodDescriptionYear, 8);
        sViewsWithIds.put(R.id.radioRv, 9);
    }

    public ProductBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, INCLUDES, sViewsWithIds));
    }

    /**
     * The six handlers share one rule: fieldId 0 is the whole-value change notification, so only
     * it marks the matching bit and returns true, while any other property id returns false and
     * causes no rebind.
     */
    private boolean onChangeAvatarUrlField(ObservableField<String> avatarUrlField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 32L;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onChangeProductField(ObservableField<SkuDetails> productField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 1L;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onChangeFreeTrialField(ObservableBoolean freeTrialField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 8L;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onChangeMonthSkuField(ObservableField<SkuDetails> monthSkuField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 16L;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onChangeYearSkuField(ObservableField<SkuDetails> yearSkuField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 2L;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onChangeSixMonthSkuField(ObservableField<SkuDetails> sixMonthSkuField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 4L;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared inside the lock, so a change that arrives while views
        // are being written sets a fresh bit and schedules another pass instead of being lost.
        long dirtyFlags = 0L;
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        SubscriptionViewModel good = this.good;
        ProfileViewModel viewModel = this.viewModel;
        int buttonAVisibility = 0;
        String avatarUrlValue = null;
        String buttonBLabel;
        String buttonALabel;
        int buttonBVisibility;
        String descriptionValue;
        int radioFrameVisibility;

        // 0x15f is 0x100 | 0x40 | 0x10 | 0x8 | 0x4 | 0x2 | 0x1, every bit that feeds the
        // SubscriptionViewModel values; the avatar bits 0x20 and 0x80 fall outside it.
        if ((dirtyFlags & 0x15fL) != 0L) {
            // 0x141 is full invalidation, good replaced or product changed; a year SKU change (bit
            // 2) leaves this zero, so the button labels are neither rebuilt nor rewritten.
            long productDirty = dirtyFlags & 0x141L;
            int freeTrialVisibility;
            if (productDirty != 0L) {
                ObservableField<SkuDetails> productSku = null;
                if (good != null) {
                    productSku = good.product;
                }
                // Registering id 0 on each pass moves the listener to whichever product field the
                // current good holds; a null good registers null.
                updateRegistration(0, productSku);
                SkuDetails sku = null;
                if (productSku != null) {
                    sku = productSku.get();
                }
                String priceLabel = null;
                String period = null;
                String productId = null;
                String freeTrialPeriod = null;
                if (sku != null) {
                    priceLabel = sku.priceText;
                    period = sku.subscriptionPeriod;
                    productId = sku.productId;
                    freeTrialPeriod = sku.subscriptionFreeTrialPeriod;
                }
                String periodLabel = null;
                String freeTrialDays = null;
                if (good != null) {
                    periodLabel = good.periodToLabel(period);
                    freeTrialDays = good.periodToDays(freeTrialPeriod);
                }
                boolean freeTrialEqualsFreetrial7days = false;
                // Only an exact match on this product id selects the trial layout, with buttonA
                // visible and buttonB gone; any other id, or no SKU, gives the reverse.
                if (productId != null) {
                    freeTrialEqualsFreetrial7days = productId.equals("freetrial7days");
                }
                if (productDirty != 0L) {
                    dirtyFlags |= freeTrialEqualsFreetrial7days ? 0x400L : 0x200L;
                }
                // priceLabel and periodLabel fill the btnBuySubscribe placeholders in that order.
                buttonBLabel = buttonB.getResources().getString(R.string.btnBuySubscribe, priceLabel, periodLabel);
                buttonALabel = buttonA.getResources().getString(R.string.free_trial_for_n_days_UP, freeTrialDays);
                boolean notFreeTrial = !freeTrialEqualsFreetrial7days;
                freeTrialVisibility = freeTrialEqualsFreetrial7days ? View.VISIBLE : View.GONE;
                if ((dirtyFlags & 0x141L) != 0L) {
                    dirtyFlags |= notFreeTrial ? 0x1000L : 0x800L;
                }
                buttonBVisibility = notFreeTrial ? View.VISIBLE : View.GONE;
            } else {
                // These placeholders are never written, because the view writes below test the
                // same 0x141 mask that decides whether the values above were computed.
                buttonBLabel = null;
                buttonALabel = null;
                freeTrialVisibility = 0;
                buttonBVisibility = 0;
            }
            // 0x156 is 0x100 | 0x40 | month 0x10 | six-month 0x4 | year 0x2, so a change to any
            // single price rebuilds the whole description.
            if ((dirtyFlags & 0x156L) != 0L) {
                ObservableField<SkuDetails> yearSku = null;
                ObservableField<SkuDetails> sixMonthSku = null;
                ObservableField<SkuDetails> monthSku = null;
                if (good != null) {
                    yearSku = good.yearSku;
                    sixMonthSku = good.sixMonthSku;
                    monthSku = good.monthSku;
                }
                // Slot 3 is taken by the trial flag, so the month SKU uses id 4, which matches
                // case 4 in onFieldChange.
                updateRegistration(1, yearSku);
                updateRegistration(2, sixMonthSku);
                updateRegistration(4, monthSku);
                SkuDetails yearDetails = null;
                if (yearSku != null) {
                    yearDetails = yearSku.get();
                }
                SkuDetails sixMonthDetails = null;
                if (sixMonthSku != null) {
                    sixMonthDetails = sixMonthSku.get();
                }
                SkuDetails monthDetails = null;
                if (monthSku != null) {
                    monthDetails = monthSku.get();
                }
                String yearValue = yearDetails != null ? yearDetails.priceText : null;
                String sixMonthValue = sixMonthDetails != null ? sixMonthDetails.priceText : null;
                String monthValue = monthDetails != null ? monthDetails.priceText : null;
                // The price text of each SKU fills the description in month, six-month, year order.
                descriptionValue = descriptionText.getResources().getString(R.string.description_sub, monthValue, sixMonthValue, yearValue);
            } else {
                descriptionValue = null;
            }
            // 0x148 is 0x100 | 0x40 | trial 0x8.
            long trialDirty = dirtyFlags & 0x148L;
            if (trialDirty != 0L) {
                ObservableBoolean freeTrial = null;
                if (good != null) {
                    freeTrial = good.trialAvailable;
                }
                updateRegistration(3, freeTrial);
                boolean freeTrialValue = false;
                if (freeTrial != null) {
                    freeTrialValue = freeTrial.get();
                }
                if (trialDirty != 0L) {
                    dirtyFlags |= freeTrialValue ? 0x4000L : 0x2000L;
                }
                // A null good or field counts as false, so the radio frame is GONE until a trial
                // is reported available.
                radioFrameVisibility = freeTrialValue ? View.VISIBLE : View.GONE;
            } else {
                radioFrameVisibility = 0;
            }
            // buttonAVisibility is assigned only here; its default of 0 in the other path is never
            // written, because the button writes need the 0x141 mask.
            buttonAVisibility = freeTrialVisibility;
        } else {
            descriptionValue = null;
            buttonBLabel = null;
            buttonALabel = null;
            radioFrameVisibility = 0;
            buttonBVisibility = 0;
        }
        // 0x1a0 is 0x100 | viewModel replaced 0x80 | avatar URL 0x20, so product or price changes
        // never reload the avatar.
        long avatarDirty = dirtyFlags & 0x1a0L;
        if (avatarDirty != 0L) {
            ObservableField<String> avatarUrl = null;
            if (viewModel != null) {
                avatarUrl = viewModel.avatarUrl;
            }
            updateRegistration(5, avatarUrl);
            if (avatarUrl != null) {
                avatarUrlValue = avatarUrl.get();
            }
        }

        if (avatarDirty != 0L) {
            // avatarImage is the superclass view taken from bindings[1].
            BindingAdapters.setAvatarImageUrlNoAnimation(this.avatarImage, avatarUrlValue);
        }
        if ((dirtyFlags & 0x141L) != 0L) {
            this.buttonA.setVisibility(buttonAVisibility);
            TextViewBindingAdapter.setText(this.buttonA, buttonALabel);
            this.buttonB.setVisibility(buttonBVisibility);
            TextViewBindingAdapter.setText(this.buttonB, buttonBLabel);
        }
        if ((dirtyFlags & 0x156L) != 0L) {
            TextViewBindingAdapter.setText(this.descriptionText, descriptionValue);
        }
        if ((dirtyFlags & 0x148L) != 0L) {
            this.radioFrame.setVisibility(radioFrameVisibility);
        }
    }

    /**
     * Reports pending work while any dirty bit is set, including the initial -1.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assigns rather than ORs; 0x100 is in every mask, so the next pass recomputes and rewrites
     * every value.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x100L;
        }
        requestRebind();
    }

    /**
     * Id 24 routes to setGood and id 6 to setViewModel, the same ids those setters pass to
     * notifyPropertyChanged; any other id returns false to show it was not handled.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (24 == variableId) {
            setGood((com.bravilia.android.profile.good.SubscriptionViewModel) variable);
        }
        else if (6 == variableId) {
            setViewModel((ProfileViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable ProfileViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void setGood(@Nullable com.bravilia.android.profile.good.SubscriptionViewModel good) {
        this.good = good;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }

    /**
     * localFieldId is the id given to updateRegistration when the observable was registered; an
     * unknown id returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeProductField((androidx.databinding.ObservableField<com.anjlab.android.iab.v3.SkuDetails>) object, fieldId);
            case 1 :
                return onChangeYearSkuField((androidx.databinding.ObservableField<com.anjlab.android.iab.v3.SkuDetails>) object, fieldId);
            case 2 :
                return onChangeSixMonthSkuField((androidx.databinding.ObservableField<com.anjlab.android.iab.v3.SkuDetails>) object, fieldId);
            case 3 :
                return onChangeFreeTrialField((androidx.databinding.ObservableBoolean) object, fieldId);
            case 4 :
                return onChangeMonthSkuField((androidx.databinding.ObservableField<com.anjlab.android.iab.v3.SkuDetails>) object, fieldId);
            case 5 :
                return onChangeAvatarUrlField((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }

    /**
     * Bindings slots: 0 root frame, 1 avatar, 2–3 buttons, 4 description, 5 radio frame, 6–9 the
     * id-mapped views. Clearing each tag and finishing with invalidateAll makes the first pass
     * bind everything.
     */
    private ProductBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 6, (FrameLayout) bindings[6], (ImageButton) bindings[7], (CircleImageView) bindings[1],
                (LinearLayout) bindings[8], (LinearLayout) bindings[9]);
        avatarImage.setTag(null);
        rootFrame = (FrameLayout) bindings[0];
        rootFrame.setTag(null);
        buttonA = (Button) bindings[2];
        buttonA.setTag(null);
        buttonB = (Button) bindings[3];
        buttonB.setTag(null);
        descriptionText = (TextView) bindings[4];
        descriptionText.setTag(null);
        radioFrame = (FrameLayout) bindings[5];
        radioFrame.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
