/*
 * Binds the activity_cards layout to a button, a list and one bindable model. Every inflate and
 * bind overload ends in ViewDataBinding.inflateInternal or the base bind with
 * R.layout.activity_cards. The overloads that take no component pass
 * DataBindingUtil.getDefaultComponent(). getModel returns the protected field, which the concrete
 * subclass fills in from setViewModel.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

/**
 * Data-binding class for the activity_cards layout. It exposes the button and the list and holds
 * the bindable model, which the concrete subclass sets through setViewModel.
 */
public abstract class ActivityCardsBinding extends ViewDataBinding {
  @NonNull
  public final Button addButton;

  @NonNull
  public final RecyclerView cardsList;

  @Bindable
  protected CardsViewModel model;

  /**
   * The views arrive already found in the inflated root, and the base constructor gets the
   * component, the root and the count of locally observed fields.
   */
  protected ActivityCardsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button addButton, RecyclerView cardsList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addButton = addButton;
    this.cardsList = cardsList;
  }

  public abstract void setViewModel(@Nullable CardsViewModel model);

  @Nullable
  public CardsViewModel getModel() {
    return model;
  }

  @NonNull
  public static ActivityCardsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityCardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the inflated view is not
    // added to it.
    return ViewDataBinding.<ActivityCardsBinding>inflateInternal(inflater, R.layout.activity_cards, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityCardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the view is inflated without layout parameters
    // from a container and stays detached.
    return ViewDataBinding.<ActivityCardsBinding>inflateInternal(inflater, R.layout.activity_cards, null, false, component);
  }

  public static ActivityCardsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCardsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when view was inflated from activity_cards, because the base bind picks
    // the binding class by that layout id.
    return (ActivityCardsBinding)bind(component, view, R.layout.activity_cards);
  }
}
