/*
 * Binds a genre list screen: an app bar with a toolbar, back and search buttons and a title, above
 * tabs and the pager they drive. It holds a ProfileViewModel as its only layout variable. Three
 * setter names lead to the abstract setViewModel, so each screen can call the one it knows.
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
 * Binding of the poems_list_genre layout; books_list_genre and blogs_list_genre have the same views,
 * so their bindings extend this one too.
 */
public abstract class PoemsListGenreBinding extends ViewDataBinding {
  /**
   * The booksListGenre field names serve all three genre layouts, the poems layout included.
   */
  @NonNull
  public final AppBarLayout booksListGenreAppBarLayout;

  @NonNull
  public final ImageButton booksListGenreBtnBack;

  @NonNull
  public final ImageButton booksListGenreBtnSearch;

  @NonNull
  public final ViewPager booksListGenreContainer;

  @NonNull
  public final TabLayout booksListGenreTabs;

  @NonNull
  public final TextView booksListGenreTitle;

  @NonNull
  public final Toolbar booksListGenreToolBar;

  /**
   * This is protected so that each implementing binding can keep the model it receives.
   */
  @Bindable
  protected ProfileViewModel mViewModel;

  /**
   * The views are stored as given, and the first three arguments go to ViewDataBinding unchanged.
   */
  protected PoemsListGenreBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout booksListGenreAppBarLayout, ImageButton booksListGenreBtnBack,
      ImageButton booksListGenreBtnSearch, ViewPager booksListGenreContainer,
      TabLayout booksListGenreTabs, TextView booksListGenreTitle, Toolbar booksListGenreToolBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booksListGenreAppBarLayout = booksListGenreAppBarLayout;
    this.booksListGenreBtnBack = booksListGenreBtnBack;
    this.booksListGenreBtnSearch = booksListGenreBtnSearch;
    this.booksListGenreContainer = booksListGenreContainer;
    this.booksListGenreTabs = booksListGenreTabs;
    this.booksListGenreTitle = booksListGenreTitle;
    this.booksListGenreToolBar = booksListGenreToolBar;
  }

  /**
   * Both alias methods below call this one, so an implementation needs to override only this
   * method.
   */
  public abstract void setViewModel(@Nullable ProfileViewModel mViewModel);

  /** The same as setViewModel, under the name used by PoemsListGenre. */
  public void setProfileModel(@Nullable ProfileViewModel value) {
    setViewModel(value);
  }

  /** The same as setViewModel, under the name used by BooksListGenre and BlogsListGenre. */
  public void setProfileViewModel(@Nullable ProfileViewModel value) {
    setViewModel(value);
  }
}
