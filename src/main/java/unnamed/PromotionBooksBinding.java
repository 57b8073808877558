/*
 * Data-binding class that chooses which panels of a search preview screen are visible from three
 * ObservableBoolean fields of a SearchStateViewModel: showResults, empty and loading.
 * setViewModel, invalidateAll and onFieldChange set bits in mDirtyFlags while holding the object's
 * lock, and each change leads to a rebind request. executeBindings then takes and clears the
 * flags, reads the booleans, and sets the visibility of the results container, the default list,
 * the loading bar and the empty layout. Each view is touched only when a flag it depends on is
 * set. The higher bits that executeBindings ORs into its local copy record which branch each
 * derived value took, and some of them gate later steps within the same pass.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableBoolean;

import com.bravilia.android.R;

public class PromotionBooksBinding extends FragmentSearchPreviewBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // Maps the ids of views that have no binding expression to their slot in the bindings
        // array: rvWriters to 5, rvPoets to 6 and rvBloggers to 7. The constructor passes those
        // slots to the superclass.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.rvWriters, 5);
        sViewsWithIds.put(R.id.rvPoets, 6);
        sViewsWithIds.put(R.id.rvBloggers, 7);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout rootLayout;
    @NonNull
    private final android.widget.LinearLayout containerLayout;
    @NonNull
    private final android.widget.ProgressBar loadingBar;

    // bit 0: showResults, bit 1: empty, bit 2: loading, bit 3: view model, bit 4: invalidate all
    private long mDirtyFlags = -1L;

    public PromotionBooksBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an 8-slot array (indices 0–7) with the views found under root.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private PromotionBooksBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is the number of observable local fields this binding tracks, with ids 0 to 2,
        // matching the cases in onFieldChange.
        super(bindingComponent, root, 3
                , (android.widget.LinearLayout) bindings[2]
                , (androidx.recyclerview.widget.RecyclerView) bindings[3]
                , (androidx.recyclerview.widget.RecyclerView) bindings[7]
                , (androidx.recyclerview.widget.RecyclerView) bindings[6]
                , (androidx.recyclerview.widget.RecyclerView) bindings[5]
        );
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        // Clears the tags by which data binding located these views, now that they have been
        // mapped.
        this.rootLayout.setTag(null);
        this.containerLayout = (android.widget.LinearLayout) bindings[1];
        this.containerLayout.setTag(null);
        this.loadingBar = (android.widget.ProgressBar) bindings[4];
        this.loadingBar.setTag(null);
        this.emptyLayout.setTag(null);
        this.defaultList.setTag(null);
        setRootTag(root);
        // Marks everything dirty, so the first executeBindings pass computes and applies every
        // visibility.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only the invalidate-all bit is set here. Since it lies inside every mask used below
            // (0x1f, 0x1e, 0x1c), all four views are updated on the next pass.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // 27 is the same id that setViewModel reports through notifyPropertyChanged. Any other id
        // returns false to mark the variable as not handled here.
        if (27 == variableId) {
            setViewModel((SearchStateViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable SearchStateViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            // Bit 0x8 lies inside all three masks, so a new view model recomputes every view.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Local field ids 0, 1 and 2 match the updateRegistration calls for showResults,
                // empty and loading in executeBindings.
                return onFirstFieldChanged((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1:
                return onSecondFieldChanged((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2:
                return onThirdFieldChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }

    private boolean onFirstFieldChanged(androidx.databinding.ObservableBoolean showResults, int fieldId) {
        // A fieldId of 0 is what an ObservableBoolean reports when its value changes. Any other id
        // is ignored and returns false.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onSecondFieldChanged(androidx.databinding.ObservableBoolean empty, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onThirdFieldChanged(androidx.databinding.ObservableBoolean loading, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are taken and cleared under the lock, so a change that arrives during this
            // pass sets fresh bits for a later pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        SearchStateViewModel viewModel = mViewModel;
        long anyFlags = dirtyFlags & 0x1fL;
        ObservableBoolean empty = null;
        boolean showResultsValue;
        int loadingBarVisibility;
        boolean notLoading;
        boolean emptyValue;
        if (anyFlags != 0L) {
            ObservableBoolean showResults;
            ObservableBoolean loading;
            if (viewModel != null) {
                showResults = viewModel.showResults;
                loading = viewModel.loading;
            } else {
                showResults = null;
                loading = null;
            }
            // Points local fields 0 and 2 at the current view model's booleans. When the view
            // model is null, passing null stops listening to the old ones.
            updateRegistration(0, showResults);
            updateRegistration(2, loading);
            if (showResults != null) {
                showResultsValue = showResults.get();
            } else {
                showResultsValue = false;
            }
            if (anyFlags != 0L) {
                dirtyFlags |= showResultsValue ? 0x100000L : 0x80000L;
            }
            boolean loadingValue;
            if (loading != null) {
                loadingValue = loading.get();
            } else {
                loadingValue = false;
            }
            if ((dirtyFlags & 0x1cL) != 0L) {
                dirtyFlags |= loadingValue ? 0x400L : 0x200L;
            }
            // The loading bar is GONE when not loading and VISIBLE while loading.
            loadingBarVisibility = (dirtyFlags & 0x1cL) != 0L && !loadingValue ? View.GONE : View.VISIBLE;
            notLoading = !loadingValue;
            // Bit 0x100 marks the "not loading" case, and that decides below whether empty is read
            // again.
            if ((dirtyFlags & 0x1fL) != 0L) {
                if (notLoading) {
                    dirtyFlags |= 0x100L;
                } else {
                    dirtyFlags |= 0x80L;
                }
            }
            // Mask 0x1e leaves out the showResults bit, so a change to showResults alone does not
            // read empty at this step.
            long emptyFlags = dirtyFlags & 0x1eL;
            if (emptyFlags != 0L) {
                if (viewModel != null) {
                    empty = viewModel.empty;
                } else {
                    empty = null;
                }
                updateRegistration(1, empty);
                if (empty != null) {
                    emptyValue = empty.get();
                } else {
                    emptyValue = false;
                }
                if (emptyFlags != 0L) {
                    if (emptyValue) {
                        dirtyFlags |= 0x40000L;
                    } else {
                        dirtyFlags |= 0x20000L;
                    }
                }
            } else {
                emptyValue = false;
            }
        } else {
            notLoading = false;
            loadingBarVisibility = View.VISIBLE;
            showResultsValue = false;
            emptyValue = false;
        }
        boolean notEmpty;
        // When not loading, empty is read even if only showResults changed, because notEmpty feeds
        // both the container and the default list.
        if ((dirtyFlags & 0x100L) != 0L) {
            if (viewModel != null) {
                empty = viewModel.empty;
            }
            updateRegistration(1, empty);
            if (empty != null) {
                emptyValue = empty.get();
            }
            if ((dirtyFlags & 0x1eL) != 0L) {
                if (emptyValue) {
                    dirtyFlags |= 0x40000L;
                } else {
                    dirtyFlags |= 0x20000L;
                }
            }
            notEmpty = !emptyValue;
        } else {
            notEmpty = false;
        }
        long resultsFlags = dirtyFlags & 0x1fL;
        boolean resultsReady;
        if (resultsFlags != 0L) {
            // resultsReady is true only when showResults is true and loading is false.
            resultsReady = showResultsValue ? notLoading : false;
            if (resultsFlags != 0L) {
                if (resultsReady) {
                    dirtyFlags |= 0x1000L;
                } else {
                    dirtyFlags |= 0x800L;
                }
            }
        } else {
            resultsReady = false;
        }
        long idleFlags = dirtyFlags & 0x1fL;
        boolean idle;
        if (idleFlags != 0L) {
            // idle is true only when not loading and not empty.
            idle = notLoading ? notEmpty : false;
            if (idleFlags != 0L) {
                if (idle) {
                    dirtyFlags |= 0x400000L;
                } else {
                    dirtyFlags |= 0x200000L;
                }
            }
        } else {
            idle = false;
        }
        boolean showDefault;
        if ((dirtyFlags & 0x400000L) != 0L) {
            // The default list is wanted only when idle and results are not shown.
            showDefault = !showResultsValue;
        } else {
            showDefault = false;
        }
        // When results are ready, empty is read again so that notEmpty is current for the
        // container.
        if ((dirtyFlags & 0x1000L) != 0L) {
            if (viewModel != null) {
                empty = viewModel.empty;
            }
            updateRegistration(1, empty);
            if (empty != null) {
                emptyValue = empty.get();
            }
            if ((dirtyFlags & 0x1eL) != 0L) {
                if (emptyValue) {
                    dirtyFlags |= 0x40000L;
                } else {
                    dirtyFlags |= 0x20000L;
                }
            }
            notEmpty = !emptyValue;
        }
        long visibilityFlags = dirtyFlags & 0x1fL;
        int containerVisibility;
        int defaultListVisibility;
        if (visibilityFlags != 0L) {
            // container: results shown, not loading, not empty
            if (!resultsReady) {
                notEmpty = false;
            }
            // default list: no results, not loading, not empty
            if (!idle) {
                showDefault = false;
            }
            if (visibilityFlags != 0L) {
                dirtyFlags |= notEmpty ? 0x10000L : 0x8000L;
            }
            if ((dirtyFlags & 0x1fL) != 0L) {
                dirtyFlags |= showDefault ? 0x40L : 0x20L;
            }
            // Example: showResults true, loading false and empty false give a VISIBLE container, a
            // GONE default list, a GONE empty layout and a GONE loading bar. With loading true,
            // only the loading bar is VISIBLE.
            containerVisibility = notEmpty ? View.VISIBLE : View.GONE;
            if (!showDefault) {
                defaultListVisibility = View.GONE;
            } else {
                defaultListVisibility = View.VISIBLE;
            }
        } else {
            // These values are never applied, because the view updates below are gated on the same
            // masks.
            containerVisibility = View.VISIBLE;
            defaultListVisibility = View.VISIBLE;
        }
        long emptyLayoutFlags = dirtyFlags & 0x1eL;
        int emptyLayoutVisibility;
        if (emptyLayoutFlags != 0L) {
            // empty layout: empty and not loading
            if (!emptyValue) {
                // notLoading is reused here to hold "empty and not loading", the condition for the
                // empty layout.
                notLoading = false;
            }
            if (emptyLayoutFlags != 0L) {
                dirtyFlags |= notLoading ? 0x4000L : 0x2000L;
            }
            emptyLayoutVisibility = notLoading ? View.VISIBLE : View.GONE;
        } else {
            emptyLayoutVisibility = View.VISIBLE;
        }
        // The container and the default list depend on bits 0–4, the loading bar on bits 2–4, and
        // the empty layout on bits 1–4.
        if ((dirtyFlags & 0x1fL) != 0L) {
            this.containerLayout.setVisibility(containerVisibility);
            this.defaultList.setVisibility(defaultListVisibility);
        }
        if ((dirtyFlags & 0x1cL) != 0L) {
            this.loadingBar.setVisibility(loadingBarVisibility);
        }
        if ((dirtyFlags & 0x1eL) != 0L) {
            this.emptyLayout.setVisibility(emptyLayoutVisibility);
        }
    }
}
