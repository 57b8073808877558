/*
 * Abstract binding for the followers screen. It holds the layout's views as final fields, which a
 * subclass constructor fills once, and a bindable profile view model that the subclass's
 * setViewModel stores. The bottom navigation binding is recorded as a contained binding of this
 * one.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Binding of the profile_followers layout, a user's followers.
 */
public abstract class ProfileFollowersBinding extends ViewDataBinding {
  @NonNull
  public final BottomNavigationBinding bottomNavigationBinding;

  @NonNull
  public final AppBarLayout followersAppBarLayout;

  @NonNull
  public final RecyclerView followersBookList;

  @NonNull
  public final ImageButton followersBtnBack;

  @NonNull
  public final ProgressBar followersProgressBar;

  @NonNull
  public final Toolbar followersToolBar;

  @NonNull
  public final TextView followersToolBarTitle;

  @Bindable
  protected ProfileViewModel mViewModel;

  protected ProfileFollowersBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BottomNavigationBinding bottomNavigationBinding, AppBarLayout followersAppBarLayout,
      RecyclerView followersBookList, ImageButton followersBtnBack,
      ProgressBar followersProgressBar, Toolbar followersToolBar, TextView followersToolBarTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomNavigationBinding = bottomNavigationBinding;
    // This ties the included binding to this parent. The other fields are plain views and need no
    // such call.
    setContainedBinding(this.bottomNavigationBinding);
    this.followersAppBarLayout = followersAppBarLayout;
    this.followersBookList = followersBookList;
    this.followersBtnBack = followersBtnBack;
    this.followersProgressBar = followersProgressBar;
    this.followersToolBar = followersToolBar;
    this.followersToolBarTitle = followersToolBarTitle;
  }

  public abstract void setViewModel(@Nullable ProfileViewModel mViewModel);
}
