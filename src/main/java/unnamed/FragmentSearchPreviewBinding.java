/*
 * Abstract binding for the search_users_fragment layout. It exposes an empty-state layout and four
 * lists as public fields and keeps a SearchStateViewModel in mViewModel. A subclass implements
 * setViewModel. inflate inflates the layout through the default binding component and returns the
 * binding with its views already set, ready for setViewModel.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

/**
 * Binding of the search_users_fragment layout, the people tab of the search.
 */
public abstract class FragmentSearchPreviewBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout emptyLayout;

  @NonNull
  public final RecyclerView defaultList;

  @NonNull
  public final RecyclerView rvBloggers;

  @NonNull
  public final RecyclerView rvPoets;

  @NonNull
  public final RecyclerView rvWriters;

  /**
   * The subclass reads this when it rebinds. Change it through setViewModel so the binding is
   * marked dirty; assigning the field alone triggers no rebind.
   */
  @Bindable
  protected SearchStateViewModel mViewModel;

  /**
   * The five views arrive already found by the subclass; this constructor only stores them.
   * _localFieldCount tells the base class how many observables may be watched.
   */
  protected FragmentSearchPreviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout emptyLayout, RecyclerView defaultList, RecyclerView rvBloggers,
      RecyclerView rvPoets, RecyclerView rvWriters) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emptyLayout = emptyLayout;
    this.defaultList = defaultList;
    this.rvBloggers = rvBloggers;
    this.rvPoets = rvPoets;
    this.rvWriters = rvWriters;
  }

  public abstract void setViewModel(@Nullable SearchStateViewModel mViewModel);

  @NonNull
  public static FragmentSearchPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Inflates search_users_fragment; with attachToRoot true the result is added to root.
    return ViewDataBinding.<FragmentSearchPreviewBinding>inflateInternal(inflater, R.layout.search_users_fragment, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
