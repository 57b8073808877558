/*
 * Abstract data-binding class for the fragment_users_list_binding layout. It holds a ProgressBar,
 * a RecyclerView and a TextView as non-null final fields, plus one bindable SearchStateViewModel.
 * A concrete subclass supplies the views to the constructor and implements setViewModel, while
 * getViewModel reads the protected mViewModel field back. Every static inflate and bind overload
 * ends in ViewDataBinding with this layout id and DataBindingUtil's default component, unless a
 * component is passed.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

public abstract class FragmentUsersListBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView emptyText;

  /**
   * getViewModel returns this field unchanged, including null.
   */
  @Bindable
  protected SearchStateViewModel mViewModel;

  /**
   * ProgressBar, RecyclerView and TextView are unrelated types, so passing the views in the wrong
   * order fails to compile instead of wiring the wrong view.
   */
  protected FragmentUsersListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar progressBar, RecyclerView recyclerView, TextView emptyText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.emptyText = emptyText;
  }

  public abstract void setViewModel(@Nullable SearchStateViewModel viewModel);

  @Nullable
  public SearchStateViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentUsersListBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the deprecated component overload, which inflates with no parent and
    // attachToRoot false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentUsersListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Inside a fragment, use this form with the container and attachToRoot false. The container
    // lets the root's XML layout params apply, and the fragment adds the view itself.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentUsersListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Both four- and two-argument forms pass the same layout id to inflateInternal.
    return ViewDataBinding.<FragmentUsersListBinding>inflateInternal(inflater, R.layout.fragment_users_list_binding, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static FragmentUsersListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentUsersListBinding>inflateInternal(inflater, R.layout.fragment_users_list_binding, null, false, component);
  }

  public static FragmentUsersListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentUsersListBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast requires that the view was inflated from fragment_users_list_binding.
    return (FragmentUsersListBinding)bind(component, view, R.layout.fragment_users_list_binding);
  }
}
