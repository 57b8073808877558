package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of the bottom_navigation_binding layout, the bar of the main screens: it shows the
 * signed-in user's avatar and the icon of the current screen.
 */
public abstract class BottomNavigationBinding extends ViewDataBinding {
  @Bindable
  protected ProfileViewModel viewModel;

  protected BottomNavigationBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setViewModel(@Nullable ProfileViewModel viewModel);

  /** The same as setViewModel, under the name used by some including bindings. */
  public void setProfile(@Nullable ProfileViewModel value) {
    setViewModel(value);
  }
}
