/*
 * Abstract binding of a subscription row that holds two bindable variables, a SkuDetails and a
 * SubscriptionViewModel, whose setters a subclass implements. setViewModel only forwards to
 * setPurchaseHandler, so both names write the same variable. inflate builds a detached row with
 * the default binding component.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.R;
import com.bravilia.android.profile.good.SubscriptionViewModel;

import com.anjlab.android.iab.v3.SkuDetails;

/**
 * Binding of the radio_button_list_item layout, one subscription plan to choose.
 */
public abstract class SkuRowBinding extends ViewDataBinding {
  @Bindable
  protected SkuDetails skuDetails;

  @Bindable
  protected SubscriptionViewModel purchaseHandler;

  protected SkuRowBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setSkuDetails(@Nullable SkuDetails skuDetails);

  public abstract void setPurchaseHandler(@Nullable SubscriptionViewModel purchaseHandler);

  /** The same as setPurchaseHandler, under the name used by DescriptionPlay. */
  public void setViewModel(@Nullable SubscriptionViewModel value) {
    setPurchaseHandler(value);
  }

  @NonNull
  public static SkuRowBinding inflate(@NonNull LayoutInflater inflater) {
    // There is no parent and attachToRoot is false, so the caller must add the returned root view
    // to a container itself.
    return ViewDataBinding.<SkuRowBinding>inflateInternal(inflater, R.layout.radio_button_list_item, null, false, DataBindingUtil.getDefaultComponent());
  }
}
