/*
 * Abstract data-binding class for the adapter_users_list_horizontal_binding layout. It carries two
 * bindable variables, a UserProfile2 and a SearchStateViewModel, and keeps no view references. The
 * setters are abstract and belong to a concrete subclass, while the getters only read the
 * protected fields back. Every static inflate and bind overload ends in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with the same layout id, using
 * DataBindingUtil's default component when none is given.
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

import com.bravilia.android.R;
import com.bravilia.android.objects.UserProfile2;

public abstract class AdapterUsersListHorizontalBinding extends ViewDataBinding {
  /**
   * getUser returns this field unchanged, including null.
   */
  @Bindable
  protected UserProfile2 mUser;

  @Bindable
  protected SearchStateViewModel mViewModel;

  protected AdapterUsersListHorizontalBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setUser(@Nullable UserProfile2 user);

  @Nullable
  public UserProfile2 getUser() {
    return mUser;
  }

  public abstract void setViewModel(@Nullable SearchStateViewModel viewModel);

  @Nullable
  public SearchStateViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static AdapterUsersListHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the deprecated two-argument overload, so the view is inflated with no parent
    // and is not attached to one.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AdapterUsersListHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // For a list item, pass the parent with attachToRoot false. Without a parent, LayoutInflater
    // drops the root's layout params from XML.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterUsersListHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AdapterUsersListHorizontalBinding>inflateInternal(inflater, R.layout.adapter_users_list_horizontal_binding, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static AdapterUsersListHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AdapterUsersListHorizontalBinding>inflateInternal(inflater, R.layout.adapter_users_list_horizontal_binding, null, false, component);
  }

  public static AdapterUsersListHorizontalBinding bind(@NonNull View view) {
    // The result is cast to this class, so the view must have been inflated from this layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdapterUsersListHorizontalBinding bind(@NonNull View view, @Nullable Object component) {
    return (AdapterUsersListHorizontalBinding)bind(component, view, R.layout.adapter_users_list_horizontal_binding);
  }
}
