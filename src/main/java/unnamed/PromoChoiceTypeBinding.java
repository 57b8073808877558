/*
 * Binds a promo choice screen whose only data is a CardsViewModel, which is forwarded to the
 * included navigation binding. The binding keeps dirty bits under the object lock: 0x1 when
 * navigation reports a change, 0x2 for a new view model, and 0x4 for a full rebind.
 * executeBindings snapshots the bits, calls setViewModel only for the last two, and then runs
 * navigation's own pending bindings. hasPendingBindings and setLifecycleOwner also reach into
 * navigation, so the pair acts as one unit.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.bravilia.android.R;
import com.bravilia.android.support.custom.CustomFontCheckBox;

import de.hdodenhof.circleimageview.CircleImageView;

public class PromoChoiceTypeBinding extends ActivityChoiceTypePayBinding {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts includedLayouts;
	@Nullable
	private static final SparseIntArray viewIdMap;

	static{        includedLayouts = new ViewDataBinding.IncludedLayouts(20);
		// The include sits inside slot 0 and fills slot 1; the id table fills slots 2 to 19, for
		// 20 views in all.
		includedLayouts.setIncludes(0, new String[]{"pay_card_navigation_binding"}, new int[]{1}, new int[]{R.layout.pay_card_navigation_binding});
		viewIdMap = new SparseIntArray();
		viewIdMap.put(R.id.promoChoiceTypeBtnBack, 2);
		viewIdMap.put(R.id.promoPoemChoiceRlMainPoem, 3);
		viewIdMap.put(R.id.promoPoemCover, 4);
		viewIdMap.put(R.id.promoPoemCoverMask, 5);
		viewIdMap.put(R.id.promoPoemTvTitle, 6);
		viewIdMap.put(R.id.promoPoemTvText, 7);
		viewIdMap.put(R.id.promoPoemRlAuthor, 8);
		viewIdMap.put(R.id.promoPoemCvAuthorAvatar, 9);
		viewIdMap.put(R.id.promoPoemTvAuthorName, 10);
		viewIdMap.put(R.id.promoChoiceTypeLlSelectPromo, 11);
		viewIdMap.put(R.id.promoChoiceTypeIvPromoIcon, 12);
		viewIdMap.put(R.id.promoChoiceTypeTvPromoName, 13);
		viewIdMap.put(R.id.promoChoiceTypeTvBtnPromoChange, 14);
		viewIdMap.put(R.id.promoChoiceTypeTvPromoDays, 15);
		viewIdMap.put(R.id.promoChoiceTypeRvHavePromotion, 16);
		viewIdMap.put(R.id.promoChoiceTypeRlPayBankCard, 17);
		viewIdMap.put(R.id.promoChoiceTypeCbOffer, 18);
		viewIdMap.put(R.id.promoChoiceTypeTvOfferLegacy, 19);
	}

	@NonNull
	private final FrameLayout rootLayout;

	private long dirtyFlags = -1L;

	public PromoChoiceTypeBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
		// The array comes back in slot order, and the private constructor casts each entry to the
		// matching base-class parameter.
		this(bindingComponent, root, mapBindings(bindingComponent, root, 20, includedLayouts, viewIdMap));
	}
	private PromoChoiceTypeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// The 1 is the number of observed field slots; onFieldChange maps slot 0 to the navigation
		// binding.
		super(bindingComponent, root, 1
				, (PayCardNavigationBinding) bindings[1]
				, (ImageButton) bindings[2]
				, (CustomFontCheckBox) bindings[18]
				, (ImageView) bindings[12]
				, (LinearLayout) bindings[11]
				, (RelativeLayout) bindings[17]
				, (RecyclerView) bindings[16]
				, (TextView) bindings[14]
				, (TextView) bindings[19]
				, (TextView) bindings[15]
				, (TextView) bindings[13]
				, (RelativeLayout) bindings[3]
				, (RoundedImageView) bindings[4]
				, (View) bindings[5]
				, (CircleImageView) bindings[9]
				, (RelativeLayout) bindings[8]
				, (TextView) bindings[10]
				, (TextView) bindings[7]
				, (TextView) bindings[6]
		);
		this.rootLayout = (FrameLayout) bindings[0];
		// Clears the tag that mapBindings used to locate the root.
		this.rootLayout.setTag(null);
		setRootTag(root);
		// The full-rebind bit makes the first pass hand navigationState to navigation, even while
		// it is still null.
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized(this) {
			// A plain assignment is enough, because the single mask in executeBindings contains
			// 0x4.
			dirtyFlags = 4;
		}
		navigation.invalidateAll();
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if (dirtyFlags != 0) {
				return true;
			}
		}
		// The included binding's own dirty state also counts as pending work.
		if (navigation.hasPendingBindings()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object variable)  {
		boolean variableSet = true;
		// Any id but 7 returns false; a value that is not a CardsViewModel fails the cast.
		if (7 == variableId) {
			setNavigationState((CardsViewModel) variable);
		}
		else {
			variableSet = false;
		}
		return variableSet;
	}

	@Override
	public void setNavigationState(@Nullable CardsViewModel NavigationState) {
		this.navigationState = NavigationState;
		synchronized(this) {
			dirtyFlags |= 0x2L;
		}
		// Listeners on this binding learn that variable 7 changed, and requestRebind schedules
		// executeBindings.
		notifyPropertyChanged(7);
		super.requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		switch (localFieldId) {
			case 0 :
				return onChangeNavigation((PayCardNavigationBinding) object, fieldId);
		}
		return false;
	}

	private boolean onChangeNavigation(PayCardNavigationBinding Navigation, int fieldId) {
		// Only field id 0 marks this binding dirty; other ids return false.
		if (fieldId == 0) {
			synchronized(this) {
				dirtyFlags |= 0x1L;
			}
			return true;
		}
		return false;
	}
	@Override
	public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
		super.setLifecycleOwner(lifecycleOwner);
		navigation.setLifecycleOwner(lifecycleOwner);
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		// Taking and clearing the bits together under the lock means a setter that runs during
		// binding sets fresh bits for the next pass instead of losing them.
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0;
		}
		CardsViewModel navigationState = this.navigationState;

		// For example, setNavigationState leaves 2 and 2 & 6 is nonzero, so setViewModel runs. A
		// change from navigation alone leaves 1 and 1 & 6 is 0, so setViewModel is skipped.
		if ((dirtyFlags & 0x6L) != 0) {
			this.navigation.setViewModel(navigationState);
		}
		// This runs on every pass, so navigation's own pending work executes even when no bit here
		// is set.
		executeBindingsOn(navigation);
	}
	/* flag mapping
        flag 0 (0x1L): navigation
        flag 1 (0x2L): navigationState
        flag 2 (0x4L): null
    flag mapping end*/
}
