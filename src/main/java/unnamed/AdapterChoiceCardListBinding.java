/*
 * Gives typed access to the adapter_choice_card_list_binding layout, with a BankCard item and a
 * CardsViewModel as its bindable variables. Every static inflate and bind overload ends in
 * ViewDataBinding's inflateInternal or bind with that one layout id, so an instance is always tied
 * to the same layout. The shorter overloads pass DataBindingUtil's default component.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.R;
import com.bravilia.android.objects.BankCard;

public abstract class AdapterChoiceCardListBinding extends ViewDataBinding {
  /**
   * Bindable backing field that getChoiceCard returns. Java leaves object fields null by default,
   * so the getter returns null until a value is assigned.
   */
  @Bindable
  protected CardsViewModel mChoiceCard;

  @Bindable
  protected BankCard mItem;

  protected AdapterChoiceCardListBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setItem(@Nullable BankCard item);

  @Nullable
  public BankCard getItem() {
    return mItem;
  }

  public abstract void setChoiceCard(@Nullable CardsViewModel choiceCard);

  @Nullable
  public CardsViewModel getChoiceCard() {
    return mChoiceCard;
  }

  @NonNull
  public static AdapterChoiceCardListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterChoiceCardListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AdapterChoiceCardListBinding>inflateInternal(inflater, R.layout.adapter_choice_card_list_binding, root, attachToRoot, component);
  }

  @NonNull
  public static AdapterChoiceCardListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterChoiceCardListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false inflates the layout on its own. The caller must add
    // getRoot() to a view hierarchy itself.
    return ViewDataBinding.<AdapterChoiceCardListBinding>inflateInternal(inflater, R.layout.adapter_choice_card_list_binding, null, false, component);
  }

  public static AdapterChoiceCardListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdapterChoiceCardListBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id tells the binding mapper which binding class to build for this view, so the
    // view should come from that layout.
    return (AdapterChoiceCardListBinding)bind(component, view, R.layout.adapter_choice_card_list_binding);
  }
}
