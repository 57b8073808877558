/*
 * Binds the liked-by screen: an app bar holding a toolbar with a back button and a title, a
 * progress bar, and the list of users who liked the book. It also holds a ProfileViewModel as the
 * layout variable. Subclasses hand in every view through the constructor and implement
 * setViewModel.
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
 * Binding of the book_view_like_list layout, who liked a book.
 */
public abstract class LikeListBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView likeList;

  @NonNull
  public final AppBarLayout likeListAppBarLayout;

  @NonNull
  public final ImageButton likeListBtnBack;

  @NonNull
  public final ProgressBar likeListProgressBar;

  @NonNull
  public final Toolbar likeListToolBar;

  @NonNull
  public final TextView likeListToolBarTitle;

  /**
   * This is protected so that the implementing subclass can keep the model that setViewModel
   * receives.
   */
  @Bindable
  protected ProfileViewModel mViewModel;

  /**
   * Each view argument is stored as given in a final field, and the first three arguments go to
   * ViewDataBinding unchanged.
   */
  protected LikeListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView likeList, AppBarLayout likeListAppBarLayout, ImageButton likeListBtnBack,
      ProgressBar likeListProgressBar, Toolbar likeListToolBar, TextView likeListToolBarTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.likeList = likeList;
    this.likeListAppBarLayout = likeListAppBarLayout;
    this.likeListBtnBack = likeListBtnBack;
    this.likeListProgressBar = likeListProgressBar;
    this.likeListToolBar = likeListToolBar;
    this.likeListToolBarTitle = likeListToolBarTitle;
  }

  public abstract void setViewModel(@Nullable ProfileViewModel mViewModel);
}
