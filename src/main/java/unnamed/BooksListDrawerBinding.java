/*
 * Holds a ProfileViewModel and a DrawerStateViewModel as bindable variables next to the
 * DrawerLayout view. Every static factory goes to ViewDataBinding.inflateInternal or bind with
 * R.layout.books_list_drawer. The shorter overloads fill in DataBindingUtil's default component,
 * so instances differ only in parent, attachment and component.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravilia.android.R;

/**
 * Binding for the books_list_drawer layout. drawerLayout is the DrawerLayout from that layout, and both
 * model setters are abstract.
 */
public abstract class BooksListDrawerBinding extends ViewDataBinding {
  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * Bindable backing field that getListModel returns. It is null until a value is assigned,
   * because Java leaves object fields null by default.
   */
  @Bindable
  protected ProfileViewModel mListModel;

  /**
   * Returned by getDrawerModel. Like mListModel it starts null, so callers of the getter must
   * handle a missing model.
   */
  @Bindable
  protected DrawerStateViewModel mDrawerModel;

  protected BooksListDrawerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    // drawerLayout is fixed at construction and marked non-null, so callers need no null check.
    this.drawerLayout = drawerLayout;
  }

  public abstract void setProfileViewModel(@Nullable ProfileViewModel listModel);

  @Nullable
  public ProfileViewModel getListModel() {
    return mListModel;
  }

  public abstract void setDrawerState(@Nullable DrawerStateViewModel drawerModel);

  @Nullable
  public DrawerStateViewModel getDrawerModel() {
    return mDrawerModel;
  }

  @NonNull
  public static BooksListDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root. With false, root only supplies
    // layout parameters, as with LayoutInflater.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooksListDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BooksListDrawerBinding>inflateInternal(inflater, R.layout.books_list_drawer, root, attachToRoot, component);
  }

  @NonNull
  public static BooksListDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooksListDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attachment, so the binding's root is returned detached.
    return ViewDataBinding.<BooksListDrawerBinding>inflateInternal(inflater, R.layout.books_list_drawer, null, false, component);
  }

  public static BooksListDrawerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BooksListDrawerBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds to a view that is already inflated instead of inflating one. The layout id selects the
    // binding class for that view.
    return (BooksListDrawerBinding)bind(component, view, R.layout.books_list_drawer);
  }
}
