/*
 * Data-binding class for the documentation list row layout, exposing its TextView and two bindable
 * variables: a DocumentItem and the DocumentationViewModel. Concrete subclasses implement setItem
 * and setModel. The static inflate and bind helpers without a component argument pass
 * DataBindingUtil's default component to the overloads that take one, and those use the row layout
 * resource.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.R;

public abstract class DocumentationWithListBinding extends ViewDataBinding {
  @NonNull
  public final TextView textView;

  /**
   * Read through getItem; only the subclass's setItem writes it.
   */
  @Bindable
  protected DocumentItem item;

  @Bindable
  protected DocumentationViewModel model;

  /**
   * The root view and the TextView are supplied by whoever creates the binding; the local field
   * count is passed through to ViewDataBinding unchanged.
   */
  protected DocumentationWithListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView = textView;
  }

  public abstract void setItem(@Nullable DocumentItem item);

  @Nullable
  public DocumentItem getItem() {
    return item;
  }

  public abstract void setModel(@Nullable DocumentationViewModel model);

  @Nullable
  public DocumentationViewModel getModel() {
    return model;
  }

  @NonNull
  public static DocumentationWithListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component set on DataBindingUtil, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static DocumentationWithListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static DocumentationWithListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DocumentationWithListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the row layout and returns the binding attached to its root.
    return ViewDataBinding.<DocumentationWithListBinding>inflateInternal(inflater, R.layout.adapter_documentation_with_list_binding, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static DocumentationWithListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller adds the root view itself.
    return ViewDataBinding.<DocumentationWithListBinding>inflateInternal(inflater, R.layout.adapter_documentation_with_list_binding, null, false, component);
  }

  @Deprecated
  public static DocumentationWithListBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an existing view that must have been inflated from this same layout; the cast assumes
    // that.
    return (DocumentationWithListBinding)ViewDataBinding.bind(component, view, R.layout.adapter_documentation_with_list_binding);
  }
}
