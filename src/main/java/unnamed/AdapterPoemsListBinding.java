/*
 * Abstract base for a poem row binding. It holds the bound poem and view model for the concrete
 * subclass to read when it rebinds, and it declares the two setters that subclass must implement.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.objects.Book2;

/**
 * Binding of the adapter_poems_list_binding layout, one poem in a list.
 */
public abstract class AdapterPoemsListBinding extends ViewDataBinding {
  /**
   * Poem shown by the row. It may be null, in which case the subclass sends null to each view.
   */
  @Bindable
  protected Book2 poem;

  /**
   * The subclass stores this value, but its rebind never reads it.
   */
  @Bindable
  protected PromoCategoryStateViewModel viewModel;

  protected AdapterPoemsListBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setPoem(@Nullable Book2 poem);

  public abstract void setViewModel(@Nullable PromoCategoryStateViewModel viewModel);
}
