/*
 * Data-binding base for the writers_list_fragment layout, exposing its RecyclerView as list and
 * one bindable SearchStateViewModel. The getter returns mWritersModel directly, and setViewModel
 * is abstract, so a concrete subclass supplies it. Every inflate and bind overload passes
 * R.layout.writers_list_fragment to ViewDataBinding, and the shorter ones add DataBindingUtil's
 * default component.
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
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

public abstract class UsersListFragmentBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView list;

  @Bindable
  protected SearchStateViewModel mWritersModel;

  protected UsersListFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView list) {
    super(_bindingComponent, _root, _localFieldCount);
    this.list = list;
  }

  public abstract void setViewModel(@Nullable SearchStateViewModel writersModel);

  @Nullable
  public SearchStateViewModel getWritersModel() {
    return mWritersModel;
  }

  @NonNull
  public static UsersListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static UsersListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout name differs from the class name. Renaming the layout means changing the id in
    // all three factory paths here.
    return ViewDataBinding.<UsersListFragmentBinding>inflateInternal(inflater, R.layout.writers_list_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static UsersListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static UsersListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the returned root stays detached until the caller adds it.
    return ViewDataBinding.<UsersListFragmentBinding>inflateInternal(inflater, R.layout.writers_list_fragment, null, false, component);
  }

  public static UsersListFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static UsersListFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that is already inflated instead of inflating one. The layout id picks which
    // binding the view gets.
    return (UsersListFragmentBinding)bind(component, view, R.layout.writers_list_fragment);
  }
}
