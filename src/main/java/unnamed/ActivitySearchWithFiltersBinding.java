/*
 * Holds the header, result list and search input of the filtered user search, plus two bindable
 * models. SearchFiltersViewModel drives the query and filter views, and SearchStateViewModel
 * drives loading and empty state. A subclass implements both setters.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;

/**
 * Binding of the activity_search_with_filtres layout, the search of users with filters.
 */
public abstract class ActivitySearchWithFiltersBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerViewHeader header;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText searchInput;

  @Bindable
  protected SearchFiltersViewModel viewModel;

  @Bindable
  protected SearchStateViewModel stateViewModel;

  /**
   * Only these three views are public fields; the subclass keeps the other views privately.
   */
  protected ActivitySearchWithFiltersBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RecyclerViewHeader header, RecyclerView recyclerView,
      EditText searchInput) {
    super(_bindingComponent, _root, _localFieldCount);
    this.header = header;
    this.recyclerView = recyclerView;
    this.searchInput = searchInput;
  }

  /**
   * Either model may be null; the subclass then hides the views it drives.
   */
  public abstract void setViewModel(@Nullable SearchFiltersViewModel viewModel);

  public abstract void setStateViewModel(@Nullable SearchStateViewModel stateViewModel);
}
