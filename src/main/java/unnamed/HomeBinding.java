package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Binding of the home_page_drawer layout: the drawer around the home page and its bottom bar.
 */
public abstract class HomeBinding extends ViewDataBinding {
  @NonNull
  public final DrawerLayout drawerLayout;

  @Bindable
  protected ProfileViewModel mprofile;

  @Bindable
  protected DrawerStateViewModel mdrawerState;

  protected HomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
  }

  public abstract void setProfile(@Nullable ProfileViewModel mprofile);

  public abstract void setDrawerState(@Nullable DrawerStateViewModel mdrawerState);

  /** The same as setProfile, under the name used by HomePage. */
  public void setViewModelActionBar(@Nullable ProfileViewModel value) {
    setProfile(value);
  }

  /** The same as setDrawerState, under the name used by HomePage. */
  public void setDrawerViewModel(@Nullable DrawerStateViewModel value) {
    setDrawerState(value);
  }
}
