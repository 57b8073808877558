package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Binding of the activity_users_list_darawer layout: the drawer around the authors list.
 */
public abstract class ActivityUsersListDarawerBinding extends ViewDataBinding {
  @NonNull
  public final DrawerLayout drawerLayout;

  @Bindable
  protected ProfileViewModel mprofile;

  @Bindable
  protected DrawerStateViewModel mdrawerState;

  protected ActivityUsersListDarawerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, DrawerLayout drawerLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
  }

  public abstract void setProfile(@Nullable ProfileViewModel mprofile);

  public abstract void setDrawerState(@Nullable DrawerStateViewModel mdrawerState);

  /** The same as setProfile, under the name used by UsersListActivity. */
  public void setProfileViewModel(@Nullable ProfileViewModel value) {
    setProfile(value);
  }

  /** The same as setDrawerState, under the name used by UsersListActivity. */
  public void setDrawerStateViewModel(@Nullable DrawerStateViewModel value) {
    setDrawerState(value);
  }
}
