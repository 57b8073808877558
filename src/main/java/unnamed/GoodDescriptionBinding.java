/*
 * Binds a layout whose only data is a CardsViewModel, which it hands to an included navigation
 * binding, nav. The static tables size the view array at 15. Slot 0 is the root FrameLayout, slot
 * 1 is the include, and slots 2 to 14 are views found by id. Setters and change callbacks OR bits
 * into dirtyFlags under the object lock. executeBindings takes and clears those bits in one step,
 * pushes the view model into nav when needed, and then runs nav's own pending bindings.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.bravilia.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class GoodDescriptionBinding extends GoodDescriptionBindingBase {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts includedLayouts;
	@Nullable
	private static final SparseIntArray viewIdMap;

	static{        includedLayouts = new ViewDataBinding.IncludedLayouts(15);
		includedLayouts.setIncludes(0, new String[]{"pay_card_navigation_binding"}, new int[]{1}, new int[]{R.layout.pay_card_navigation_binding});
		viewIdMap = new SparseIntArray();
		viewIdMap.put(R.id.goodDescriptionBtnBack, 2);
		viewIdMap.put(R.id.proDescriptionTitle1, 3);
		viewIdMap.put(R.id.proDescriptionTitle2, 4);
		viewIdMap.put(R.id.goodDescriptionYear, 5);
		viewIdMap.put(R.id.goodDescriptionCiMainUserAvatarYear, 6);
		viewIdMap.put(R.id.goodDescriptionTvRealPriceYear, 7);
		viewIdMap.put(R.id.goodDescriptionTvEconomy, 8);
		viewIdMap.put(R.id.goodDescriptionBtnBuyShadowYear, 9);
		viewIdMap.put(R.id.goodDescriptionBtnBuyYear, 10);
		viewIdMap.put(R.id.goodDescriptionMonth, 11);
		viewIdMap.put(R.id.goodDescriptionCiMainUserAvatarMonth, 12);
		viewIdMap.put(R.id.goodDescriptionBtnBuyShadowMonth, 13);
		viewIdMap.put(R.id.goodDescriptionBtnBuyMonth, 14);
	}

	@NonNull
	private final FrameLayout rootLayout;

	private long dirtyFlags = -1L;

	public GoodDescriptionBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
		// mapBindings returns the 15 views in slot order, and the private constructor casts them
		// to the base-class parameters.
		this(bindingComponent, root, mapBindings(bindingComponent, root, 15, includedLayouts, viewIdMap));
	}
	private GoodDescriptionBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// The 1 is the number of observed field slots; slot 0 is the one onFieldChange treats as
		// the navigation binding.
		super(bindingComponent, root, 1
				, (ImageButton) bindings[2]
				, (Button) bindings[14]
				, (AppCompatImageView) bindings[13]
				, (AppCompatImageView) bindings[9]
				, (Button) bindings[10]
				, (CircleImageView) bindings[12]
				, (CircleImageView) bindings[6]
				, (LinearLayout) bindings[11]
				, (TextView) bindings[8]
				, (TextView) bindings[7]
				, (LinearLayout) bindings[5]
				, (PayCardNavigationBinding) bindings[1]
				, (TextView) bindings[3]
				, (TextView) bindings[4]
		);
		this.rootLayout = (FrameLayout) bindings[0];
		// Clears the tag that mapBindings used to locate the root view.
		this.rootLayout.setTag(null);
		setRootTag(root);
		// Leaves only the full-rebind bit set, so the first executeBindings pushes the view model
		// into nav, even when it is null.
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized(this) {
			// Assigning instead of OR-ing is enough, because the only mask in executeBindings
			// includes 0x4.
			dirtyFlags = 4;
		}
		nav.invalidateAll();
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if (dirtyFlags != 0) {
				return true;
			}
		}
		// The included binding keeps its own dirty state, so its pending work counts as pending
		// here too.
		if (nav.hasPendingBindings()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object variable)  {
		boolean variableSet = true;
		// Only id 7 is accepted and other ids return false; a value of the wrong type fails the
		// cast.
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
		nav.setLifecycleOwner(lifecycleOwner);
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0;
		}
		CardsViewModel navigationState = this.navigationState;

		// Mask 0x6 covers a new navigationState and a full rebind, but not a change reported by
		// nav itself. Example: after construction the flags are 4, 4 & 6 is nonzero, and
		// setViewModel runs. After only onChangeNavigation they are 1, 1 & 6 is 0, and only nav's
		// own bindings execute.
		if ((dirtyFlags & 0x6L) != 0) {
			this.nav.setViewModel(navigationState);
		}
		// This runs on every pass, whatever bits were set.
		executeBindingsOn(nav);
	}
	/* flag mapping
        flag 0 (0x1L): nav
        flag 1 (0x2L): navigationState
        flag 2 (0x4L): null
    flag mapping end*/
}
