/*
 * Binds the notifications screen: an app bar with a back button, a toolbar and a title, a
 * swipe-to-refresh list with its progress bar, an image with two texts, and an included bottom
 * navigation bar. It also holds a ProfileViewModel as the layout variable. The constructor takes
 * every view already found by the subclass and makes the bottom bar's binding a child of this one,
 * so the child's rebind requests go through this binding.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.support.OnlyVerticalSwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Binding of the notification layout, the list of the user's notifications.
 */
public abstract class NotificationBindingBase extends ViewDataBinding {
  /**
   * This is the binding of an included layout, not a plain view.
   */
  @NonNull
  public final BottomNavigationBinding bottomNavigation;

  @NonNull
  public final AppCompatImageView imageN;

  @NonNull
  public final AppBarLayout notificationAppBarLayout;

  @NonNull
  public final ImageButton notificationBtnBack;

  @NonNull
  public final LinearLayout notificationLLToolbarTitle;

  @NonNull
  public final ProgressBar notificationProgressBar;

  @NonNull
  public final RecyclerView notificationRV;

  @NonNull
  public final OnlyVerticalSwipeRefreshLayout notificationSwipeRefresh;

  @NonNull
  public final TextView notificationText1N;

  @NonNull
  public final TextView notificationText2N;

  @NonNull
  public final Toolbar notificationToolBar;

  @NonNull
  public final TextView notificationToolBarTitle;

  /**
   * This is the layout variable read by the notification layout's expressions. It is protected so
   * that the subclass can keep what setViewModel receives.
   */
  @Bindable
  protected ProfileViewModel mViewModel;

  protected NotificationBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      BottomNavigationBinding bottomNavigation, AppCompatImageView imageN,
      AppBarLayout notificationAppBarLayout, ImageButton notificationBtnBack,
      LinearLayout notificationLLToolbarTitle, ProgressBar notificationProgressBar,
      RecyclerView notificationRV, OnlyVerticalSwipeRefreshLayout notificationSwipeRefresh,
      TextView notificationText1N, TextView notificationText2N, Toolbar notificationToolBar,
      TextView notificationToolBarTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomNavigation = bottomNavigation;
    // This must come after the assignment above, because it reads this.bottomNavigation. It makes
    // this binding the container of the included one.
    setContainedBinding(this.bottomNavigation);
    this.imageN = imageN;
    this.notificationAppBarLayout = notificationAppBarLayout;
    this.notificationBtnBack = notificationBtnBack;
    this.notificationLLToolbarTitle = notificationLLToolbarTitle;
    this.notificationProgressBar = notificationProgressBar;
    this.notificationRV = notificationRV;
    this.notificationSwipeRefresh = notificationSwipeRefresh;
    this.notificationText1N = notificationText1N;
    this.notificationText2N = notificationText2N;
    this.notificationToolBar = notificationToolBar;
    this.notificationToolBarTitle = notificationToolBarTitle;
  }

  public abstract void setViewModel(@Nullable ProfileViewModel mViewModel);
}
