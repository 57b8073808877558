/*
 * Abstract binding of user_all_tabs. It exposes six views fixed at construction: the app bar, back
 * button, tab view pager, tab strip, title and toolbar, all final and non-null. It also holds a
 * bindable ProfileViewModel. A subclass finds the views in the inflated layout, passes them to the
 * constructor and implements setViewModel.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * Binding of the user_all_tabs layout, a user's books, poems and blogs in tabs.
 */
public abstract class UserAllTabsBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout allListGenreAppBarLayout;

  @NonNull
  public final ImageButton allListGenreBtnBack;

  @NonNull
  public final ViewPager allListGenreContainer;

  @NonNull
  public final TabLayout allListGenreTabs;

  @NonNull
  public final TextView allListGenreTitle;

  @NonNull
  public final Toolbar allListGenreToolBar;

  /**
   * There is no getter for this field here; only subclasses read it, through the protected field.
   */
  @Bindable
  protected ProfileViewModel viewModel;

  /**
   * The view arguments must come from the same inflated root as _root, because the fields are
   * final and cannot be rebound later.
   */
  protected UserAllTabsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout allListGenreAppBarLayout, ImageButton allListGenreBtnBack,
      ViewPager allListGenreContainer, TabLayout allListGenreTabs, TextView allListGenreTitle,
      Toolbar allListGenreToolBar) {
    // _localFieldCount is the number of observables the subclass tracks for change callbacks.
    super(_bindingComponent, _root, _localFieldCount);
    this.allListGenreAppBarLayout = allListGenreAppBarLayout;
    this.allListGenreBtnBack = allListGenreBtnBack;
    this.allListGenreContainer = allListGenreContainer;
    this.allListGenreTabs = allListGenreTabs;
    this.allListGenreTitle = allListGenreTitle;
    this.allListGenreToolBar = allListGenreToolBar;
  }

  /**
   * Subclasses store the model and schedule a rebind.
   */
  public abstract void setViewModel(@Nullable ProfileViewModel viewModel);
}
