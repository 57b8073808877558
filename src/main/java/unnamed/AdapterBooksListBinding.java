/*
 * Holds one book row's bindable BookSummary and a PromoListStateViewModel; a subclass implements
 * the setters and owns the views.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.objects.BookSummary;

/**
 * Binding of the adapter_books_list_binding layout, one book in a list.
 */
public abstract class AdapterBooksListBinding extends ViewDataBinding {
  /**
   * Named user but typed BookSummary; the subclass reads it for the cover and title.
   */
  @Bindable
  protected BookSummary user;

  /**
   * The subclass stores it, but its bindings read no view from it.
   */
  @Bindable
  protected PromoListStateViewModel bookItem;

  protected AdapterBooksListBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setUser(@Nullable BookSummary user);

  public abstract void setBookItem(@Nullable PromoListStateViewModel bookItem);
}
