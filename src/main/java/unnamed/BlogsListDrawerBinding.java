/*
 * Declares the drawer binding's root DrawerLayout and its two bindable models, a profile and a
 * drawer state; the concrete binding implements both setters and decides how each is applied.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Binding of the blogs_list_drawer layout: the drawer around the blogs list.
 */
public abstract class BlogsListDrawerBinding extends ViewDataBinding {
  @NonNull
  public final DrawerLayout drawerLayout;

  @Bindable
  protected ProfileViewModel profileViewModel;

  @Bindable
  protected DrawerStateViewModel drawerStateViewModel;

  /**
   * The root DrawerLayout comes from the subclass, which takes it from slot 0 of its mapped views.
   */
  protected BlogsListDrawerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
  }

  public abstract void setProfileViewModel(@Nullable ProfileViewModel profileViewModel);

  public abstract void setDrawerStateViewModel(@Nullable DrawerStateViewModel drawerStateViewModel);
}
