package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of the adapter_users_time_list_binding layout, which binds no variable.
 */
public abstract class AdapterUsersTimeListBinding extends ViewDataBinding {
  protected AdapterUsersTimeListBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
