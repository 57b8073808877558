/*
 * Declares the views of the books list (an app bar with toolbar, title, search button, tab strip
 * and a ViewPager container) plus a bindable drawer-state model. The enclosing drawer binding
 * passes that model in whenever its own drawer state changes or it rebinds fully.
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
 * Binding of the books_list layout, the book tabs inside the books drawer.
 */
public abstract class BooksListBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout booksListAppBarLayout;

  @NonNull
  public final ImageButton booksListBtnSearch;

  @NonNull
  public final ViewPager booksListContainer;

  @NonNull
  public final TabLayout booksListTabs;

  @NonNull
  public final TextView booksListTitle;

  @NonNull
  public final Toolbar booksListToolBar;

  /**
   * The drawer state shared with the enclosing drawer; it is null until set, and becomes null
   * again when the drawer's own state is set to null.
   */
  @Bindable
  protected DrawerStateViewModel viewModel;

  protected BooksListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout booksListAppBarLayout, ImageButton booksListBtnSearch,
      ViewPager booksListContainer, TabLayout booksListTabs, TextView booksListTitle,
      Toolbar booksListToolBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booksListAppBarLayout = booksListAppBarLayout;
    this.booksListBtnSearch = booksListBtnSearch;
    this.booksListContainer = booksListContainer;
    this.booksListTabs = booksListTabs;
    this.booksListTitle = booksListTitle;
    this.booksListToolBar = booksListToolBar;
  }

  public abstract void setViewModel(@Nullable DrawerStateViewModel viewModel);
}
