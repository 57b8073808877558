/*
 * Binds the poem tabs page: a title, a search button, the tab strip and the pager it drives. It
 * holds a DrawerStateViewModel as its layout variable.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Binding of the poems_list layout, the poem tabs inside the poems drawer.
 */
public abstract class PoemsListBinding2 extends ViewDataBinding {
  @NonNull
  public final ImageButton poemsListBtnSearch;

  @NonNull
  public final ViewPager poemsListContainer;

  @NonNull
  public final TabLayout poemsListTabs;

  @NonNull
  public final TextView poemsListTitle;

  /**
   * PoemsListBindingImpl passes its drawer model in here on each drawer-model change or full
   * rebind.
   */
  @Bindable
  protected DrawerStateViewModel viewModel;

  /**
   * The views are kept as given. The outer PoemsListBindingImpl makes this binding one of its
   * contained bindings.
   */
  protected PoemsListBinding2(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton poemsListBtnSearch, ViewPager poemsListContainer, TabLayout poemsListTabs,
      TextView poemsListTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.poemsListBtnSearch = poemsListBtnSearch;
    this.poemsListContainer = poemsListContainer;
    this.poemsListTabs = poemsListTabs;
    this.poemsListTitle = poemsListTitle;
  }

  public abstract void setViewModel(@Nullable DrawerStateViewModel viewModel);
}
