/*
 * Binds the home page layout. It gathers the layout's views into a 49-slot array, gives most of
 * them to the base class, and keeps three for itself. Stale parts are tracked as bits in
 * mDirtyFlags: setting the view model, a change to its observable boolean, or a full invalidation
 * sets bits and requests a rebind. executeBindings then shows or hides adView from that boolean
 * and attaches the click listener to mBackButton. A click on that button reaches onClick, which
 * opens the drawer through the view model when one is set.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.R;

/**
 * Implementing ClickHandler lets BindingClickListener route clicks back here with the source id it
 * was built with, which is 1.
 */
public class HomePageBinding extends HomePageBindingBase implements BindingClickListener.ClickHandler {

    /**
     * Null means mapBindings is given no included layouts to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each layout resource id to its slot in the bindings array; slots 0 to 2 have no entry
     * here and are cleared of their tags in the constructor after mapping.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // For example, toolbarBtnSearch lands in slot 3 and is later cast to ImageButton as the
        // last argument passed to the base constructor.
        sViewsWithIds.put(R.id.toolbarBtnSearch, 3);
        sViewsWithIds.put(R.id.noConnectRl, 4);
        sViewsWithIds.put(R.id.imageN, 5);
        sViewsWithIds.put(R.id.noConnectText1N, 6);
        sViewsWithIds.put(R.id.noConnectText2N, 7);
        sViewsWithIds.put(R.id.noConnectBtnRefresh, 8);
        sViewsWithIds.put(R.id.homePageSwipeRefresh, 9);
        sViewsWithIds.put(R.id.homePageContentSvMain, 10);
        sViewsWithIds.put(R.id.homePageContentLlPromotionBooks, 11);
        sViewsWithIds.put(R.id.homePageContentRvPromotionBooks, 12);
        sViewsWithIds.put(R.id.homePageContentTvPopularBooks, 13);
        sViewsWithIds.put(R.id.homePageContentBtnPopularBooksAll, 14);
        sViewsWithIds.put(R.id.homePageContentRvPopularBooks, 15);
        sViewsWithIds.put(R.id.homePageContentTvPopularAuthors, 16);
        sViewsWithIds.put(R.id.homePageContentBtnPopularAuthorsAll, 17);
        sViewsWithIds.put(R.id.homePageContentRvPopularUsers, 18);
        sViewsWithIds.put(R.id.homePageContentTvTimeReadBooks, 19);
        sViewsWithIds.put(R.id.homePageContentBtnTimeReadBooksAll, 20);
        sViewsWithIds.put(R.id.homePageContentRvTimeReadBooks, 21);
        sViewsWithIds.put(R.id.homePageContentTvEditorsChoice, 22);
        sViewsWithIds.put(R.id.homePageContentBtnEditorsChoiceAll, 23);
        sViewsWithIds.put(R.id.homePageContentRvEditorsChoice, 24);
        sViewsWithIds.put(R.id.homePageContentRlBlockPopularGenres, 25);
        sViewsWithIds.put(R.id.homePageContentTvPopularGenres, 26);
        sViewsWithIds.put(R.id.homePageContentIvBlockPopularGenresGenre1, 27);
        sViewsWithIds.put(R.id.homePageContentIvBlockPopularGenresGenre2, 28);
        sViewsWithIds.put(R.id.homePageContentIvBlockPopularGenresGenre3, 29);
        sViewsWithIds.put(R.id.homePageContentIvBlockPopularGenresGenre4, 30);
        sViewsWithIds.put(R.id.homePageContentIvBlockPopularGenresGenre5, 31);
        sViewsWithIds.put(R.id.homePageContentTvEndedBooks, 32);
        sViewsWithIds.put(R.id.homePageContentBtnEndedBooksAll, 33);
        sViewsWithIds.put(R.id.homePageContentRvEndedBooks, 34);
        sViewsWithIds.put(R.id.homePageContentTvNewPoems, 35);
        sViewsWithIds.put(R.id.homePageContentBtnNewPoemsAll, 36);
        sViewsWithIds.put(R.id.homePageContentRvNewPoems, 37);
        sViewsWithIds.put(R.id.homePageContentTvInterestingNew, 38);
        sViewsWithIds.put(R.id.homePageContentBtnNewBooksAll, 39);
        sViewsWithIds.put(R.id.homePageContentRvInterestingNew, 40);
        sViewsWithIds.put(R.id.homePageContentTvPopularBlog, 41);
        sViewsWithIds.put(R.id.homePageContentRvPopularBlog, 42);
        sViewsWithIds.put(R.id.homePageContentTvUpdatedBooks, 43);
        sViewsWithIds.put(R.id.homePageContentBtnUpdatedBooksAll, 44);
        sViewsWithIds.put(R.id.homePageContentRvUpdatedBooks, 45);
        sViewsWithIds.put(R.id.homePageContentTvMoreBooks, 46);
        sViewsWithIds.put(R.id.homePageContentBtnMoreBooksAll, 47);
        sViewsWithIds.put(R.id.homePageContentRvMoreBooks, 48);
    }

    // views
    @NonNull
    private final LinearLayout mContainer;
    @NonNull
    private final ImageButton mBackButton;
    // listeners
    @Nullable
    private final View.OnClickListener mCallback;
    // dirty flags
    private long mDirtyFlags = -1L;

    /**
     * 49 is the slot count mapBindings allocates, one more than the highest index 48 in
     * sViewsWithIds.
     */
    public HomePageBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 49, sIncludes, sViewsWithIds));
    }

    private HomePageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable fields this binding tracks; only local field id 0, the
        // view model's boolean, is ever registered.
        super(bindingComponent, root, 1
                , (com.google.android.gms.ads.AdView) bindings[2]
                , (android.widget.Button) bindings[23]
                , (android.widget.Button) bindings[33]
                , (android.widget.Button) bindings[47]
                , (android.widget.Button) bindings[39]
                , (android.widget.Button) bindings[36]
                , (android.widget.Button) bindings[17]
                , (android.widget.Button) bindings[14]
                , (android.widget.Button) bindings[20]
                , (android.widget.Button) bindings[44]
                , (android.widget.ImageView) bindings[27]
                , (android.widget.ImageView) bindings[28]
                , (android.widget.ImageView) bindings[29]
                , (android.widget.ImageView) bindings[30]
                , (android.widget.ImageView) bindings[31]
                , (android.widget.LinearLayout) bindings[11]
                , (android.widget.LinearLayout) bindings[25]
                , (androidx.recyclerview.widget.RecyclerView) bindings[24]
                , (androidx.recyclerview.widget.RecyclerView) bindings[34]
                , (androidx.recyclerview.widget.RecyclerView) bindings[40]
                , (androidx.recyclerview.widget.RecyclerView) bindings[48]
                , (androidx.recyclerview.widget.RecyclerView) bindings[37]
                , (androidx.recyclerview.widget.RecyclerView) bindings[42]
                , (androidx.recyclerview.widget.RecyclerView) bindings[15]
                , (androidx.recyclerview.widget.RecyclerView) bindings[18]
                , (androidx.recyclerview.widget.RecyclerView) bindings[12]
                , (androidx.recyclerview.widget.RecyclerView) bindings[21]
                , (androidx.recyclerview.widget.RecyclerView) bindings[45]
                , (android.widget.ScrollView) bindings[10]
                , (android.widget.TextView) bindings[22]
                , (android.widget.TextView) bindings[32]
                , (android.widget.TextView) bindings[38]
                , (android.widget.TextView) bindings[46]
                , (android.widget.TextView) bindings[35]
                , (android.widget.TextView) bindings[16]
                , (android.widget.TextView) bindings[41]
                , (android.widget.TextView) bindings[13]
                , (android.widget.TextView) bindings[26]
                , (android.widget.TextView) bindings[19]
                , (android.widget.TextView) bindings[43]
                , (com.bravilia.android.support.OnlyVerticalSwipeRefreshLayout) bindings[9]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
                , (android.widget.Button) bindings[8]
                , (android.widget.RelativeLayout) bindings[4]
                , (android.widget.TextView) bindings[6]
                , (android.widget.TextView) bindings[7]
                , (android.widget.ImageButton) bindings[3]
        );
        // Tags on slots 0 to 2 are cleared once the array is built, and setRootTag links the root
        // view to this binding.
        this.adView.setTag(null);
        this.mContainer = (android.widget.LinearLayout) bindings[0];
        this.mContainer.setTag(null);
        this.mBackButton = (android.widget.ImageButton) bindings[1];
        this.mBackButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback = new BindingClickListener(this, 1);
        // Starting fully dirty makes the first executeBindings set adView's visibility and attach
        // the back button listener.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any bit still set, including one from a change that arrived mid-binding, means a
            // rebind is outstanding.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable DrawerStateViewModel ViewModel) {
        // Bit 0x2 marks the view model as replaced; notifyPropertyChanged uses the same id 9 that
        // setVariable accepts.
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment rather than OR: 0x4 alone is enough, since it falls inside the 0x7
            // mask that drives every update.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet;
        // Only variable id 9 belongs to this layout; any other id returns false so the caller
        // knows it was not taken.
        if (9 == variableId) {
            setViewModel((DrawerStateViewModel) variable);
            variableSet = true;
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the one registered by updateRegistration(0, ...) in executeBindings;
        // other ids report no change.
        switch (localFieldId) {
            case 0:
                return onChangeObservableBoolean((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }

    private boolean onChangeObservableBoolean(androidx.databinding.ObservableBoolean ViewModelObservableBoolean, int fieldId) {
        // Field id 0 stands for the whole observable changing, which is how an ObservableBoolean
        // reports set(); bit 0x1 then makes the next pass reread it.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared inside the lock, so a change arriving while views
        // update sets fresh bits for the next pass and is not lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // field declarations
        androidx.databinding.ObservableBoolean ViewModelObservableBoolean = null;
        int ViewModelObservableBooleanViewGONEViewVISIBLE = 0;
        boolean ViewModelObservableBooleanGet = false;

        // variable declarations
        DrawerStateViewModel viewModel = mViewModel;

        // statements
        if ((dirtyFlags & 0x7L) != 0) {

                // With no view model the observable stays null, updateRegistration(0, null) drops
                // any earlier listener, and the read below falls back to false, so adView is
                // shown.
                if (viewModel != null) {
                    ViewModelObservableBoolean = viewModel.hidden;
                }
            // update Trackers
            updateRegistration(0, ViewModelObservableBoolean);
            // read observable boolean
            ViewModelObservableBooleanGet = (ViewModelObservableBoolean) != null ? ViewModelObservableBoolean.get() : false;
            if ((dirtyFlags & 0x7L) != 0) {
                // Records which branch of the hidden flag was taken: 0x10 when hidden reads true,
                // 0x8 when false. The local copy is never read after this point, so these bits do
                // not reach the adView or mBackButton updates below.
                dirtyFlags |= ViewModelObservableBooleanGet ? 0x10L : 0x8L;
            }
            // True hides adView with GONE, so it also gives up its space; false shows
            // it.
            ViewModelObservableBooleanViewGONEViewVISIBLE = ((ViewModelObservableBooleanGet) ? (View.GONE) : (View.VISIBLE));
        }
        // Example: after setViewModel only 0x2 is set; 0x2 & 0x7 is nonzero, so visibility is
        // reapplied, while the 0x4 check below fails and the listener is left as it was.
        if ((dirtyFlags & 0x7L) != 0) {
            adView.setVisibility(ViewModelObservableBooleanViewGONEViewVISIBLE);
        }
        // Only a full invalidation reattaches the listener; mCallback never changes after
        // construction, so one attachment from the constructor's invalidateAll suffices.
        if ((dirtyFlags & 0x4L) != 0) {
            this.mBackButton.setOnClickListener(mCallback);
        }
    }

    @Override
    public final void onClick(int sourceId, android.view.View callbackArg_0) {
        boolean viewModelJavaLangObjectNull = false;
        DrawerStateViewModel viewModel = mViewModel;


        // A click before any view model is set does nothing, rather than throwing.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            viewModel.setDrawerOpen(true);
        }
    }
}
