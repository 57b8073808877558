/*
 * Declares the two bindable variables of a saved-card row: the card, and the view model that
 * receives its clicks. The generated subclass implements their setters.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.objects.BankCard;

/**
 * Binding of the adapter_card_list_binding layout, one saved card on the cards screen.
 */
public abstract class CardListBinding extends ViewDataBinding {
  @Bindable
  protected BankCard item;

  @Bindable
  protected CardsViewModel listener;

  /**
   * _localFieldCount is how many observable fields the subclass may register.
   */
  protected CardListBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setItem(@Nullable BankCard item);

  public abstract void setListener(@Nullable CardsViewModel listener);
}
