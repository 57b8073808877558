package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binding of the pay_card_navigation_binding layout: the list of the user's saved cards on the
 * payment screens.
 */
public abstract class PayCardNavigationBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView cardsList;

  /** The same as cardsList, under the name the screens use. */
  @NonNull
  public final RecyclerView recycler;

  /** The same as cardsList, under the name the screens use. */
  @NonNull
  public final RecyclerView container;

  @Bindable
  protected CardsViewModel viewModel;

  protected PayCardNavigationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView cardsList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardsList = cardsList;
    this.recycler = cardsList;
    this.container = cardsList;
  }

  public abstract void setViewModel(@Nullable CardsViewModel viewModel);
}
