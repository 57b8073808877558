/*
 * Abstract binding for the search screen. A subclass sets the tab strip, query field and pager as
 * final fields. It also holds two bindable view models: the search state and the profile model
 * that feeds the bottom bar. Subclasses implement both setters.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.bravilia.android.search.ui.SearchViewModel;

import com.google.android.material.tabs.TabLayout;

/**
 * Binding of the search_activity layout: the search box and the result tabs.
 */
public abstract class SearchBinding extends ViewDataBinding {
  @NonNull
  public final TabLayout listTabs;

  @NonNull
  public final EditText searchEt;

  @NonNull
  public final ViewPager viewPager;

  @Bindable
  protected SearchViewModel viewModel;

  /**
   * This is kept apart from viewModel. SearchBindingImpl passes it only to the bottom navigation.
   */
  @Bindable
  protected ProfileViewModel profileViewModel;

  protected SearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TabLayout listTabs, EditText searchEt, ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.listTabs = listTabs;
    this.searchEt = searchEt;
    this.viewPager = viewPager;
  }

  public abstract void setViewModel(@Nullable SearchViewModel viewModel);

  public abstract void setProfileViewModel(@Nullable ProfileViewModel profileViewModel);
}
