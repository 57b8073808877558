/*
 * Holds the tab strip and pager of the authors list and a bindable DrawerStateViewModel; a
 * subclass implements setDrawerState and binds the rest.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Binding of the activity_users_list layout, the tabs of the authors list inside its drawer.
 */
public abstract class ActivityUsersListBinding extends ViewDataBinding {
  @NonNull
  public final TabLayout listTabs;

  @NonNull
  public final ViewPager viewPager;

  /**
   * The subclass reads it when the menu button is tapped; null makes that tap do nothing.
   */
  @Bindable
  protected DrawerStateViewModel drawerState;

  protected ActivityUsersListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TabLayout listTabs, ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.listTabs = listTabs;
    this.viewPager = viewPager;
  }

  public abstract void setDrawerState(@Nullable DrawerStateViewModel drawerState);
}
