/*
 * Binds the navigation drawer header to a DrawerStateViewModel. It declares no view fields, only
 * the model variable and a static bind helper.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.R;

/**
 * Binding of the drawer_navigation_binding layout, the header of the navigation drawer.
 */
public abstract class NavigationHeaderBinding extends ViewDataBinding {
  @Bindable
  protected DrawerStateViewModel mViewModel;

  protected NavigationHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setViewModel(@Nullable DrawerStateViewModel mViewModel);

  /**
   * Wraps a header view that is already inflated, using the default binding component. The cast
   * relies on the view coming from the drawer_navigation_binding layout.
   */
  public static NavigationHeaderBinding bind(@NonNull View view) {
    return (NavigationHeaderBinding)bind(DataBindingUtil.getDefaultComponent(), view, R.layout.drawer_navigation_binding);
  }
}
