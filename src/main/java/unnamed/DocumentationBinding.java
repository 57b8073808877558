/*
 * Holds the documentation screen's six id-bearing views as public fields, plus the bindable
 * DocumentationViewModel whose setter the generated subclass implements. The subclass's
 * constructor supplies each view from its mapped slot.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binding of the activity_documentation_with_list layout: a document's items, and the item opened.
 */
public abstract class DocumentationBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton rulesActivityBtnBack;

  @NonNull
  public final ProgressBar rulesActivityPb;

  @NonNull
  public final TextView rulesActivityTitle;

  @NonNull
  public final TextView rulesActivityTv;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final ScrollView scrollView;

  /**
   * Read by the subclass's bindings; change it only through setViewModel so that a rebind is
   * scheduled.
   */
  @Bindable
  protected DocumentationViewModel viewModel;

  /**
   * _localFieldCount is how many observable fields the subclass may register; the views arrive
   * already found and cast.
   */
  protected DocumentationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton rulesActivityBtnBack, ProgressBar rulesActivityPb, TextView rulesActivityTitle,
      TextView rulesActivityTv, RecyclerView rv, ScrollView scrollView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rulesActivityBtnBack = rulesActivityBtnBack;
    this.rulesActivityPb = rulesActivityPb;
    this.rulesActivityTitle = rulesActivityTitle;
    this.rulesActivityTv = rulesActivityTv;
    this.rv = rv;
    this.scrollView = scrollView;
  }

  public abstract void setViewModel(@Nullable DocumentationViewModel viewModel);
}
