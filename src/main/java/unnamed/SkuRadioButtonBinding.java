/*
 * Binds one RadioButton to a SkuDetails row and a SubscriptionViewModel purchase handler. The
 * button text comes from the handler's describeSku for this row. The checked state compares this
 * row's productId with that of the SKU held in the handler's selectedSku ObservableField. That
 * field is observed in slot 0, so a change of selection rebinds this row. Clicking hands this
 * row's details to setSelectedSku.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.anjlab.android.iab.v3.SkuDetails;
import com.bravilia.android.profile.good.SubscriptionViewModel;

public class SkuRadioButtonBinding extends SkuRowBinding implements BindingClickListener.ClickHandler {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts includedLayouts;
	@Nullable
	private static final SparseIntArray viewIdMap;

	static{        includedLayouts = null;
		viewIdMap = null;
	}

	@Nullable
	private final View.OnClickListener clickListener;
	@NonNull
	private final RadioButton radioButton;

	private long dirtyFlags = -1L;

	public SkuRadioButtonBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
		// The single slot is the RadioButton itself, with nothing found by id or include.
		this(bindingComponent, root, mapBindings(bindingComponent, root, 1, includedLayouts, viewIdMap));
	}
	private SkuRadioButtonBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		super(bindingComponent, root, 1
		);
		this.radioButton = (RadioButton) bindings[0];
		this.radioButton.setTag(null);
		setRootTag(root);
		// The listener is created once and attached in executeBindings on a full rebind.
		this.clickListener = new BindingClickListener(this, 1);
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized(this) {
			// 8 is the full-rebind bit, and every mask in executeBindings contains it.
			dirtyFlags = 8;
		}
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if (dirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object variable)  {
		boolean variableSet = true;
		// Ids 24 and 23 are accepted; any other id returns false, and a wrong type fails its cast.
		if (24 == variableId) {
			setPurchaseHandler((SubscriptionViewModel) variable);
		}
		else if (23 == variableId) {
			setSkuDetails((SkuDetails) variable);
		}
		else {
			variableSet = false;
		}
		return variableSet;
	}

	@Override
	public void setSkuDetails(@Nullable SkuDetails SkuDetails) {
		this.skuDetails = SkuDetails;
		synchronized(this) {
			dirtyFlags |= 0x2L;
		}
		notifyPropertyChanged(23);
		super.requestRebind();
	}
	@Override
	public void setPurchaseHandler(@Nullable SubscriptionViewModel PurchaseHandler) {
		this.purchaseHandler = PurchaseHandler;
		synchronized(this) {
			// A new handler sets 0x4, which makes the next pass re-register slot 0 on that
			// handler's selectedSku.
			dirtyFlags |= 0x4L;
		}
		notifyPropertyChanged(24);
		super.requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		switch (localFieldId) {
			case 0 :
				// Slot 0 only ever receives skuField through updateRegistration, which the
				// unchecked cast relies on.
				return onChangeSkuField((ObservableField<SkuDetails>) object, fieldId);
		}
		return false;
	}

	private boolean onChangeSkuField(ObservableField<SkuDetails> SkuField, int fieldId) {
		if (fieldId == 0) {
			synchronized(this) {
				dirtyFlags |= 0x1L;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0;
		}
		SkuDetails skuDetails = this.skuDetails;
		boolean skuFieldPurchaseHandlerSelectedSkuInternalSkuDetailsSkuDetailsProductId = false;
		SkuDetails skuFieldPurchaseHandlerSelectedSkuInternalSkuDetails = null;
		java.lang.String skuDescription = null;
		SubscriptionViewModel purchaseHandler = this.purchaseHandler;
		java.lang.String skuFieldPurchaseHandlerSelectedSkuInternalSkuDetailsProductId = null;
		ObservableField<SkuDetails> skuField = null;
		java.lang.String skuProductId = null;

		if ((dirtyFlags & 0xfL) != 0) {
			skuProductId = (skuDetails != null) ? skuDetails.productId : null;
			skuField = (purchaseHandler != null) ? purchaseHandler.selectedSku : null;
			// Re-registering on every pass follows the current handler. A new handler moves the
			// observation to its field, and a null handler or field drops it.
			updateRegistration(0, skuField);
			skuFieldPurchaseHandlerSelectedSkuInternalSkuDetails = (skuField != null) ? skuField.get() : null;
			skuFieldPurchaseHandlerSelectedSkuInternalSkuDetailsProductId = (skuFieldPurchaseHandlerSelectedSkuInternalSkuDetails != null) ? skuFieldPurchaseHandlerSelectedSkuInternalSkuDetails.productId : null;
			skuFieldPurchaseHandlerSelectedSkuInternalSkuDetailsSkuDetailsProductId = (skuFieldPurchaseHandlerSelectedSkuInternalSkuDetailsProductId) == (skuProductId);
			// The description does not depend on the selection, so bit 0x1 alone skips it.
			// Example: a new selection gives flags 1; 1 & 0xf is nonzero, so the checked state
			// updates, while 1 & 0xe and 1 & 0x8 are 0, so the text and listener stay.
			if ((dirtyFlags & 0xeL) != 0) {
				skuDescription = (purchaseHandler != null) ? purchaseHandler.describeSku(skuDetails) : null;
			}
		}
		if ((dirtyFlags & 0xfL) != 0) {
			CompoundButtonBindingAdapter.setChecked(this.radioButton, skuFieldPurchaseHandlerSelectedSkuInternalSkuDetailsSkuDetailsProductId);
		}
		if ((dirtyFlags & 0x8L) != 0) {
			this.radioButton.setOnClickListener(clickListener);
		}
		if ((dirtyFlags & 0xeL) != 0) {
			TextViewBindingAdapter.setText(this.radioButton, skuDescription);
		}
	}

	@Override
	public final void onClick(int callbackId, View callbackArg_0) {
		// localize variables for thread safety
		SkuDetails skuDetails = this.skuDetails;
		SubscriptionViewModel purchaseHandler = this.purchaseHandler;
		boolean purchaseHandlerJavaLangObjectNull = false;

		purchaseHandlerJavaLangObjectNull = (purchaseHandler) != (null);
		// Without a handler the click changes no data; a null skuDetails is still passed to
		// setSelectedSku.
		if (purchaseHandlerJavaLangObjectNull) {
			purchaseHandler.setSelectedSku(skuDetails);
		}
	}
	/* flag mapping
		flag 0 (0x1L): skuField
		flag 1 (0x2L): skuDetails
		flag 2 (0x4L): purchaseHandler
		flag 3 (0x8L): null
	flag mapping end*/
}
