/*
 * Abstract binding for the search_books_fragment layout. It exposes the same four views as the
 * other promo tabs: a frame, a header and two lists. It keeps a PromoListStateViewModel and leaves
 * setViewModel to a subclass. inflate inflates the layout through the default binding component
 * and returns the binding with its views already set.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;

/**
 * Binding of the search_books_fragment layout, the books tab of the search.
 */
public abstract class FragmentPromoListBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout frPromo;

  @NonNull
  public final RecyclerViewHeader header;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final RecyclerView rvPromote;

  /**
   * The subclass reads this when it rebinds. Change it through setViewModel, which also marks the
   * binding dirty and schedules a rebind.
   */
  @Bindable
  protected PromoListStateViewModel viewModel;

  /**
   * _localFieldCount is the number of observables the subclass may watch. The views come already
   * looked up; this constructor only stores them.
   */
  protected FragmentPromoListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout frPromo, RecyclerViewHeader header, RecyclerView rv, RecyclerView rvPromote) {
    super(_bindingComponent, _root, _localFieldCount);
    this.frPromo = frPromo;
    this.header = header;
    this.rv = rv;
    this.rvPromote = rvPromote;
  }

  public abstract void setViewModel(@Nullable PromoListStateViewModel viewModel);

  @NonNull
  public static FragmentPromoListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // root may be null when attachToRoot is false, as with any inflater call.
    return ViewDataBinding.<FragmentPromoListBinding>inflateInternal(inflater, R.layout.search_books_fragment, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
