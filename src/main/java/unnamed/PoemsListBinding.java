/*
 * Binding base for the poems_list_drawer layout, with a public DrawerLayout and bindable
 * ProfileViewModel and DrawerStateViewModel fields. Each field has a getter and an abstract setter
 * that a concrete subclass supplies. All inflate and bind factories pass that layout id to
 * ViewDataBinding, and the shorter ones add DataBindingUtil's default component.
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

public abstract class PoemsListBinding extends ViewDataBinding {
  @NonNull
  public final DrawerLayout drawerLayout;

  @Bindable
  protected ProfileViewModel mListModel;

  @Bindable
  protected DrawerStateViewModel mDrawerModel;

  protected PoemsListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
  }

  public abstract void setProfileModel(@Nullable ProfileViewModel listModel);

  @Nullable
  public ProfileViewModel getListModel() {
    return mListModel;
  }

  public abstract void setDrawerStateModel(@Nullable DrawerStateViewModel drawerModel);

  @Nullable
  public DrawerStateViewModel getDrawerModel() {
    return mDrawerModel;
  }

  @NonNull
  public static PoemsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PoemsListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // Uses R.layout.poems_list_drawer, a name that differs from the class name. A layout rename
    // must update all three layout references in this class.
    return ViewDataBinding.<PoemsListBinding>inflateInternal(inflater, R.layout.poems_list_drawer, root, attachToRoot, component);
  }

  @NonNull
  public static PoemsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PoemsListBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflated without a parent, so the root view is returned unattached.
    return ViewDataBinding.<PoemsListBinding>inflateInternal(inflater, R.layout.poems_list_drawer, null, false, component);
  }

  public static PoemsListBinding bind(@NonNull View view) {
    // Works on a view that is already inflated, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PoemsListBinding bind(@NonNull View view, @Nullable Object component) {
    return (PoemsListBinding)bind(component, view, R.layout.poems_list_drawer);
  }
}
