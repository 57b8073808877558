/*
 * Data binding class for the profile_follow layout. It holds that layout's views, including a
 * nested bottom navigation binding, and a bindable ProfileViewModel whose setter a subclass
 * implements. The static inflate and bind overloads use the default binding component or a given
 * one. All of them end in ViewDataBinding's inflateInternal or bind with R.layout.profile_follow.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.bravilia.android.R;

public abstract class ProfileFollowBinding extends ViewDataBinding {
  /**
   * Binding of the bottom navigation layout that profile_follow includes.
   */
  @NonNull
  public final BottomNavigationBinding includedBinding;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final RecyclerView followList;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView titleText;

  /**
   * Stays null until a subclass's setViewModel() sets it.
   */
  @Bindable
  protected ProfileViewModel viewModel;

  protected ProfileFollowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BottomNavigationBinding includedBinding, AppBarLayout appBar, ImageButton backButton,
      RecyclerView followList, ProgressBar loadingBar, Toolbar toolbar, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.includedBinding = includedBinding;
    // Registers the nested binding as a child of this one, so ViewDataBinding manages it together
    // with the parent.
    setContainedBinding(this.includedBinding);
    this.appBar = appBar;
    this.backButton = backButton;
    this.followList = followList;
    this.loadingBar = loadingBar;
    this.toolbar = toolbar;
    this.titleText = titleText;
  }

  public abstract void setViewModel(@Nullable ProfileViewModel viewModel);

  @Nullable
  public ProfileViewModel getViewModel() {
    return viewModel;
  }

  @NonNull
  public static ProfileFollowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ProfileFollowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot decides whether the inflated root is added to root, as with
    // LayoutInflater.inflate.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ProfileFollowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ProfileFollowBinding>inflateInternal(inflater, R.layout.profile_follow, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ProfileFollowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching.
    return ViewDataBinding.<ProfileFollowBinding>inflateInternal(inflater, R.layout.profile_follow, null, false, component);
  }

  public static ProfileFollowBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProfileFollowBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast expects view to be the root of a profile_follow layout.
    return (ProfileFollowBinding)bind(component, view, R.layout.profile_follow);
  }
}
