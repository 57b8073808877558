/*
 * Binds the adapter_users_list_binding layout for one row of a users list. Each inflate and bind
 * factory ends in ViewDataBinding.inflateInternal or the base bind with that layout id, using
 * DataBindingUtil.getDefaultComponent() unless a component is passed. The binding exposes the
 * avatar, follow button, name, badge and status views. It holds two bindable variables, a
 * UserProfile2 and a SearchStateViewModel. The concrete subclass implements their setters, and the
 * getters read the protected fields.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class AdapterUsersListBinding extends ViewDataBinding {
  /**
   * A CircleImageView from the circleimageview library, which draws its image clipped to a circle.
   */
  @NonNull
  public final CircleImageView avatar;

  @NonNull
  public final Button followButton;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final AppCompatImageView badge;

  @NonNull
  public final TextView statusText;

  /**
   * Both bindable fields start null and are read back unchanged by getUser and getModel, so rows
   * must be given both before binding expressions can use them.
   */
  @Bindable
  protected com.bravilia.android.objects.UserProfile2 user;

  @Bindable
  protected SearchStateViewModel model;

  /**
   * Each view parameter is stored in a final field, so the view references stay fixed for the life
   * of the binding.
   */
  protected AdapterUsersListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CircleImageView avatar, Button followButton, TextView nameText, AppCompatImageView badge,
      TextView statusText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.followButton = followButton;
    this.nameText = nameText;
    this.badge = badge;
    this.statusText = statusText;
  }

  /**
   * Abstract, so a generated subclass decides how a new user is stored and when the bound views
   * refresh.
   */
  public abstract void setUser(@Nullable com.bravilia.android.objects.UserProfile2 user);

  @Nullable
  public com.bravilia.android.objects.UserProfile2 getUser() {
    return user;
  }

  public abstract void setModel(@Nullable SearchStateViewModel model);

  @Nullable
  public SearchStateViewModel getModel() {
    return model;
  }

  @NonNull
  public static AdapterUsersListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AdapterUsersListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AdapterUsersListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot false lets a RecyclerView row be inflated against its parent for layout
    // parameters without adding it to the parent.
    return ViewDataBinding.<AdapterUsersListBinding>inflateInternal(inflater, R.layout.adapter_users_list_binding, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static AdapterUsersListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the row gets no layout parameters from a container.
    return ViewDataBinding.<AdapterUsersListBinding>inflateInternal(inflater, R.layout.adapter_users_list_binding, null, false, component);
  }

  public static AdapterUsersListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdapterUsersListBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated from adapter_users_list_binding, since the base bind
    // looks up the binding by that layout id.
    return (AdapterUsersListBinding)bind(component, view, R.layout.adapter_users_list_binding);
  }
}
