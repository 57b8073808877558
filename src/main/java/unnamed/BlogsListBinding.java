/*
 * Abstract base for the blog tabs binding. It exposes the search button, the ViewPager and the
 * TabLayout as final fields that the subclass constructor passes in, and it holds a bindable
 * DrawerStateViewModel.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Binding of the blogs_list layout, the blog tabs inside the blogs drawer.
 */
public abstract class BlogsListBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton blogsListBtnSearch;

  @NonNull
  public final ViewPager blogsListContainer;

  @NonNull
  public final TabLayout blogsListTabs;

  /**
   * Read by the subclass when the menu button is clicked, not when binding, so it may be set after
   * the views are bound.
   */
  @Bindable
  protected DrawerStateViewModel viewModel;

  /**
   * The three views are fixed at construction and never reassigned.
   */
  protected BlogsListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton blogsListBtnSearch, ViewPager blogsListContainer, TabLayout blogsListTabs) {
    super(_bindingComponent, _root, _localFieldCount);
    this.blogsListBtnSearch = blogsListBtnSearch;
    this.blogsListContainer = blogsListContainer;
    this.blogsListTabs = blogsListTabs;
  }

  public abstract void setViewModel(@Nullable DrawerStateViewModel viewModel);
}
