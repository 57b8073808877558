/*
 * Binds a drawer-style layout of 18 views to a DrawerStateViewModel set under variable id 9.
 * Eleven observables of the view model are registered as local field ids 0 to 10, and each change
 * handler ORs bit 1 << id into mDirtyFlags. executeBindings snapshots those flags and reads only
 * the observables whose bits are set, or all of them when the view model bit 0x800 or the
 * invalidate bit 0x1000 is set. It then pushes the results into visibilities, texts, an image and
 * checked backgrounds. The loggedIn and profitEnabled reads set higher bits in the local copy that
 * decide whether userName, userHandle and a second loggedIn read happen.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ProfileDetailBinding extends NavigationHeaderBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    @Nullable
    private static final SparseIntArray viewIdsMap = null;
    @NonNull
    private final android.widget.LinearLayout rootLayout;
    @NonNull
    private final de.hdodenhof.circleimageview.CircleImageView avatarView;
    @NonNull
    private final android.widget.Button actionButton1;
    @NonNull
    private final android.widget.LinearLayout headerLayout;
    @NonNull
    private final android.widget.TextView nameText;
    @NonNull
    private final android.widget.LinearLayout footerLayout;
    @NonNull
    private final android.widget.TextView statusText;
    @NonNull
    private final android.widget.Button button2;
    @NonNull
    private final android.widget.Button button3;
    @NonNull
    private final android.widget.Button button4;
    @NonNull
    private final android.widget.TextView infoText;
    @NonNull
    private final android.widget.TextView subtitleText;
    @NonNull
    private final android.widget.EditText inputField;
    @NonNull
    private final android.widget.LinearLayout bottomLayout;
    @NonNull
    private final android.widget.Button button5;
    @NonNull
    private final android.widget.Button button6;
    @NonNull
    private final android.widget.Button button7;
    @NonNull
    private final android.widget.Button button8;

    public ProfileDetailBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Slot 0 is the root; slots 1 to 17 are the bound child views, cast one by one in the
        // private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, includedLayouts, viewIdsMap));
    }
    private ProfileDetailBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 11 is the number of observable local fields, matching cases 0 to 10 in onFieldChange and
        // the ids passed to updateRegistration.
        super(bindingComponent, root, 11
        );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // The tag used to find each view is cleared once the view is stored in its field; every
        // field below does the same.
        this.rootLayout.setTag(null);
        this.avatarView = (de.hdodenhof.circleimageview.CircleImageView) bindings[1];
        this.avatarView.setTag(null);
        this.actionButton1 = (android.widget.Button) bindings[10];
        this.actionButton1.setTag(null);
        this.headerLayout = (android.widget.LinearLayout) bindings[11];
        this.headerLayout.setTag(null);
        this.nameText = (android.widget.TextView) bindings[12];
        this.nameText.setTag(null);
        this.footerLayout = (android.widget.LinearLayout) bindings[13];
        this.footerLayout.setTag(null);
        this.statusText = (android.widget.TextView) bindings[14];
        this.statusText.setTag(null);
        this.button2 = (android.widget.Button) bindings[15];
        this.button2.setTag(null);
        this.button3 = (android.widget.Button) bindings[16];
        this.button3.setTag(null);
        this.button4 = (android.widget.Button) bindings[17];
        this.button4.setTag(null);
        this.infoText = (android.widget.TextView) bindings[2];
        this.infoText.setTag(null);
        this.subtitleText = (android.widget.TextView) bindings[3];
        this.subtitleText.setTag(null);
        this.inputField = (android.widget.EditText) bindings[4];
        this.inputField.setTag(null);
        this.bottomLayout = (android.widget.LinearLayout) bindings[5];
        this.bottomLayout.setTag(null);
        this.button5 = (android.widget.Button) bindings[6];
        this.button5.setTag(null);
        this.button6 = (android.widget.Button) bindings[7];
        this.button6.setTag(null);
        this.button7 = (android.widget.Button) bindings[8];
        this.button7.setTag(null);
        this.button8 = (android.widget.Button) bindings[9];
        this.button8.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1000 is inside every top-level mask in executeBindings (0x1fff and each
                // 0x18xx), so after invalidation every view is refreshed once. The flags are
                // replaced, not ORed.
                mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other id returns false, signalling that the variable is not part of this layout.
        if (9 == variableId) {
            setViewModel((DrawerStateViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable DrawerStateViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x800 is also in every top-level mask, so a new view model causes all its
            // observables to be reread and their listeners moved to the new instance.
            mDirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field id is the one given to updateRegistration in executeBindings; for
        // example, id 2 is viewModel.userName and id 4 is viewModel.userHandle. Each handler ORs
        // in bit 1 << id, so id 10 gives 0x400. Unknown ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeVisibleFlag((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeSelectedFlag((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeNameField((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeLoadingFlag((androidx.databinding.ObservableBoolean) object, fieldId);
            case 4 :
                return onChangeHintField((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeEnabledFlag((androidx.databinding.ObservableBoolean) object, fieldId);
            case 6 :
                return onChangeBlockedFlag((androidx.databinding.ObservableBoolean) object, fieldId);
            case 7 :
                return onChangeFollowingFlag((androidx.databinding.ObservableBoolean) object, fieldId);
            case 8 :
                return onChangeUrlField((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 9 :
                return onChangeBioField((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 10 :
                return onChangeTitleField((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVisibleFlag(androidx.databinding.ObservableBoolean VisibleFlag, int fieldId) {
        // fieldId 0 means the observable's value changed. Any other fieldId leaves the flags alone
        // and returns false. A true result makes the base binding schedule a rebind; the ten
        // handlers below follow this pattern with their own bit.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeSelectedFlag(androidx.databinding.ObservableBoolean SelectedFlag, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeNameField(androidx.databinding.ObservableField<java.lang.String> NameField, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeLoadingFlag(androidx.databinding.ObservableBoolean LoadingFlag, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeHintField(androidx.databinding.ObservableField<java.lang.String> HintField, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeEnabledFlag(androidx.databinding.ObservableBoolean EnabledFlag, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeBlockedFlag(androidx.databinding.ObservableBoolean BlockedFlag, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeFollowingFlag(androidx.databinding.ObservableBoolean FollowingFlag, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeUrlField(androidx.databinding.ObservableField<java.lang.String> UrlField, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x100L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeBioField(androidx.databinding.ObservableField<java.lang.String> BioField, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x200L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeTitleField(androidx.databinding.ObservableField<java.lang.String> TitleField, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x400L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are snapshotted and cleared under the lock. Listeners firing during this pass set
        // bits in the cleared field and cause a further pass. Bits ORed into the local copy below
        // never reach mDirtyFlags.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DrawerStateViewModel viewModel = mViewModel;
        // These defaults stay in force when the view model or an observable is null: booleans
        // false, strings null, and visibility ints 0, which is View.VISIBLE.
        androidx.databinding.ObservableBoolean viewModelLoggedIn = null;
        boolean viewModelLoggedInGet = false;
        boolean viewModelNotProfitEnabled = false;
        android.view.View.OnKeyListener cKeyListener = null;
        boolean cIsError = false;
        boolean cIsSearching = false;
        boolean cIsRefreshing = false;
        boolean cIsEmpty = false;
        java.lang.String viewModelQueryGet = null;
        java.lang.String viewModelBalanceGet = null;
        java.lang.String viewModelCoinsGet = null;
        java.lang.String viewModelUserNameGet = null;
        java.lang.String viewModelUserHandleGet = null;
        java.lang.String loggedInUserName = null;
        java.lang.String loggedInUserHandle = null;
        int CLoggedInViewGONEViewVISIBLE = 0;
        int CLoggedInViewGONEViewVISIBLE1 = 0;
        int CProfitEnabledViewGONEViewVISIBLE = 0;
        int bottomLayoutVisibility = 0;
        // 0x1fff covers bits 0 to 12, that is, the eleven observables plus the view model and
        // invalidate bits.
        if ((dirtyFlags & 0x1fffL) != 0) {
                // 0x1815 combines loggedIn (0x1), userName (0x4), userHandle (0x10), the view
                // model and invalidation. loggedIn must be read whenever a userName or userHandle
                // change arrives, because those values are shown through the loggedIn condition.
                if ((dirtyFlags & 0x1815L) != 0) {
                        // read viewModel.loggedIn
                        if (viewModel != null) {
                            viewModelLoggedIn = viewModel.loggedIn;
                        }
                        // Moves the listener for local id 0 onto the current loggedIn observable,
                        // or clears it when that is null, so its next change reaches onFieldChange
                        // as id 0.
                        updateRegistration(0, viewModelLoggedIn);
                        if (viewModelLoggedIn != null) {
                            viewModelLoggedInGet = viewModelLoggedIn.get();
                        }
                        if ((dirtyFlags & 0x1801L) != 0) {
                            if(viewModelLoggedInGet) {
                                    dirtyFlags |= 0x10000L;
                                    dirtyFlags |= 0x1000000L;
                            }
                            else {
                                    dirtyFlags |= 0x8000L;
                                    dirtyFlags |= 0x800000L;
                            }
                        }
                        // These higher bits exist only in the local copy and record which branch
                        // was taken. Example: with loggedIn true and bit 0x4 dirty, 0x40000 is
                        // set, so the userName read further down runs. With loggedIn false,
                        // 0x20000 is set instead, userName is not read, and infoText gets an empty
                        // string.
                        if ((dirtyFlags & 0x1805L) != 0) {
                            if(viewModelLoggedInGet) {
                                    dirtyFlags |= 0x40000L;
                            }
                            else {
                                    dirtyFlags |= 0x20000L;
                            }
                        }
                        // Same scheme for userHandle: 0x400000 enables its read only when loggedIn
                        // is true.
                        if ((dirtyFlags & 0x1811L) != 0) {
                            if(viewModelLoggedInGet) {
                                    dirtyFlags |= 0x400000L;
                            }
                            else {
                                    dirtyFlags |= 0x200000L;
                            }
                        }
                        // Example: loggedIn true gives VISIBLE for headerLayout, footerLayout,
                        // button2 and button5, and GONE for button4; false gives the reverse.
                        if ((dirtyFlags & 0x1801L) != 0) {
                            // read (viewModel.loggedIn.get()) ? (View.GONE) : (View.VISIBLE)
                            CLoggedInViewGONEViewVISIBLE = ((viewModelLoggedInGet) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                            // read (viewModel.loggedIn.get()) ? (View.VISIBLE) : (View.GONE)
                            CLoggedInViewGONEViewVISIBLE1 = ((viewModelLoggedInGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                        }
                }
                // 0x1803 includes loggedIn (0x1) as well as profitEnabled (0x2) because
                // bottomLayout visibility depends on both.
                if ((dirtyFlags & 0x1803L) != 0) {
                        // read viewModel.profitEnabled
                        androidx.databinding.ObservableBoolean viewModelProfitEnabled = null;
                        boolean viewModelProfitEnabledGet = false;
                        if (viewModel != null) {
                            viewModelProfitEnabled = viewModel.profitEnabled;
                        }
                        updateRegistration(1, viewModelProfitEnabled);
                        if (viewModelProfitEnabled != null) {
                            viewModelProfitEnabledGet = viewModelProfitEnabled.get();
                        }
                        if ((dirtyFlags & 0x1802L) != 0) {
                            if(viewModelProfitEnabledGet) {
                                    dirtyFlags |= 0x4000L;
                            }
                            else {
                                    dirtyFlags |= 0x2000L;
                            }
                        }
                        // Negated once and reused for button3 and for the bottomLayout condition.
                        // Example: profitEnabled false makes this true, so button3 becomes GONE.
                        viewModelNotProfitEnabled = !viewModelProfitEnabledGet;
                        if ((dirtyFlags & 0x1802L) != 0) {
                            // read (!viewModel.profitEnabled) ? (View.GONE) : (View.VISIBLE)
                            CProfitEnabledViewGONEViewVISIBLE = ((viewModelNotProfitEnabled) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                        }
                        // 0x100000 marks profit as disabled, which enables the extra loggedIn read
                        // after this block.
                        if ((dirtyFlags & 0x1803L) != 0) {
                            if(viewModelNotProfitEnabled) {
                                    dirtyFlags |= 0x100000L;
                            }
                            else {
                                    dirtyFlags |= 0x80000L;
                            }
                        }
                }
                // The key listener comes from a getter, not an observable. No listener is
                // registered for it, and it is refreshed only by a new view model or invalidation
                // (0x1800).
                if ((dirtyFlags & 0x1800L) != 0 && viewModel != null) {
                        // read viewModel.keyListener
                        cKeyListener = viewModel.getKeyListener();
                }
                // The same pattern repeats for each single-view observable below: read the field,
                // move the listener to its local id, then take its value if it is not null.
                if ((dirtyFlags & 0x1808L) != 0) {
                        // read viewModel.isError
                        androidx.databinding.ObservableBoolean viewModelIsError = null;
                        if (viewModel != null) {
                            viewModelIsError = viewModel.isError;
                        }
                        updateRegistration(3, viewModelIsError);
                        if (viewModelIsError != null) {
                            cIsError = viewModelIsError.get();
                        }
                }
                if ((dirtyFlags & 0x1820L) != 0) {
                        // read viewModel.isSearching
                        androidx.databinding.ObservableBoolean viewModelIsSearching = null;
                        if (viewModel != null) {
                            viewModelIsSearching = viewModel.isSearching;
                        }
                        updateRegistration(5, viewModelIsSearching);
                        if (viewModelIsSearching != null) {
                            cIsSearching = viewModelIsSearching.get();
                        }
                }
                if ((dirtyFlags & 0x1840L) != 0) {
                        // read viewModel.isRefreshing
                        androidx.databinding.ObservableBoolean viewModelIsRefreshing = null;
                        if (viewModel != null) {
                            viewModelIsRefreshing = viewModel.isRefreshing;
                        }
                        updateRegistration(6, viewModelIsRefreshing);
                        if (viewModelIsRefreshing != null) {
                            cIsRefreshing = viewModelIsRefreshing.get();
                        }
                }
                if ((dirtyFlags & 0x1880L) != 0) {
                        // read viewModel.isEmpty
                        androidx.databinding.ObservableBoolean viewModelIsEmpty = null;
                        if (viewModel != null) {
                            viewModelIsEmpty = viewModel.isEmpty;
                        }
                        updateRegistration(7, viewModelIsEmpty);
                        if (viewModelIsEmpty != null) {
                            cIsEmpty = viewModelIsEmpty.get();
                        }
                }
                if ((dirtyFlags & 0x1900L) != 0) {
                        // read viewModel.query
                        androidx.databinding.ObservableField<java.lang.String> viewModelQuery = null;
                        if (viewModel != null) {
                            viewModelQuery = viewModel.query;
                        }
                        updateRegistration(8, viewModelQuery);
                        if (viewModelQuery != null) {
                            viewModelQueryGet = viewModelQuery.get();
                        }
                }
                if ((dirtyFlags & 0x1a00L) != 0) {
                        // read viewModel.balance
                        androidx.databinding.ObservableField<java.lang.String> viewModelBalance = null;
                        if (viewModel != null) {
                            viewModelBalance = viewModel.balance;
                        }
                        updateRegistration(9, viewModelBalance);
                        if (viewModelBalance != null) {
                            viewModelBalanceGet = viewModelBalance.get();
                        }
                }
                if ((dirtyFlags & 0x1c00L) != 0) {
                        // read viewModel.coins
                        androidx.databinding.ObservableField<java.lang.String> viewModelCoins = null;
                        if (viewModel != null) {
                            viewModelCoins = viewModel.coins;
                        }
                        updateRegistration(10, viewModelCoins);
                        if (viewModelCoins != null) {
                            viewModelCoinsGet = viewModelCoins.get();
                        }
                }
        }
        // Handles a pass where only profitEnabled changed. Example: dirty is 0x2, so 0x1815
        // matched nothing and loggedIn was not read. With profit now disabled, 0x100000 was set
        // above, and this block reads loggedIn so the bottom layout check uses the current login
        // state. For that dirty value the nested mask checks match nothing.
        if ((dirtyFlags & 0x100000L) != 0) {
                // read viewModel.loggedIn for the bottom layout when profit is disabled
                if (viewModel != null) {
                    viewModelLoggedIn = viewModel.loggedIn;
                }
                updateRegistration(0, viewModelLoggedIn);
                if (viewModelLoggedIn != null) {
                    viewModelLoggedInGet = viewModelLoggedIn.get();
                }
                if ((dirtyFlags & 0x1801L) != 0) {
                    if(viewModelLoggedInGet) {
                            dirtyFlags |= 0x10000L;
                            dirtyFlags |= 0x1000000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                            dirtyFlags |= 0x800000L;
                    }
                }
                if ((dirtyFlags & 0x1805L) != 0) {
                    if(viewModelLoggedInGet) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x20000L;
                    }
                }
                if ((dirtyFlags & 0x1811L) != 0) {
                    if(viewModelLoggedInGet) {
                            dirtyFlags |= 0x400000L;
                    }
                    else {
                            dirtyFlags |= 0x200000L;
                    }
                }
        }
        // Example: profitEnabled false and loggedIn true give VISIBLE. profitEnabled true gives
        // GONE whatever loggedIn holds, since the condition is then false without consulting it.
        if ((dirtyFlags & 0x1803L) != 0) {
                // read (!viewModel.profitEnabled) ? (viewModel.loggedIn.get()) : (false)
                boolean notProfitEnabledLoggedIn = ((viewModelNotProfitEnabled) ? (viewModelLoggedInGet) : (false));
                if(notProfitEnabledLoggedIn) {
                        dirtyFlags |= 0x4000000L;
                }
                else {
                        dirtyFlags |= 0x2000000L;
                }
                bottomLayoutVisibility = ((notProfitEnabledLoggedIn) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // Runs only when 0x40000 was set in this pass, that is, loggedIn was true. userName is
        // then read and registered under id 2.
        if ((dirtyFlags & 0x40000L) != 0) {
                // read viewModel.userName
                androidx.databinding.ObservableField<java.lang.String> viewModelUserName = null;
                if (viewModel != null) {
                    viewModelUserName = viewModel.userName;
                }
                updateRegistration(2, viewModelUserName);
                if (viewModelUserName != null) {
                    viewModelUserNameGet = viewModelUserName.get();
                }
        }
        // Same for userHandle, registered under id 4 and gated by 0x400000.
        if ((dirtyFlags & 0x400000L) != 0) {
                // read viewModel.userHandle
                androidx.databinding.ObservableField<java.lang.String> viewModelUserHandle = null;
                if (viewModel != null) {
                    viewModelUserHandle = viewModel.userHandle;
                }
                updateRegistration(4, viewModelUserHandle);
                if (viewModelUserHandle != null) {
                    viewModelUserHandleGet = viewModelUserHandle.get();
                }
        }
        // When loggedIn is false the text is "" and the unread viewModelUserNameGet, still null,
        // is not used.
        if ((dirtyFlags & 0x1805L) != 0) {
                // read (viewModel.loggedIn.get()) ? (viewModel.userName.get()) : ("")
                loggedInUserName = ((viewModelLoggedInGet) ? (viewModelUserNameGet) : (""));
        }
        if ((dirtyFlags & 0x1811L) != 0) {
                // read (viewModel.loggedIn.get()) ? (viewModel.userHandle.get()) : ("")
                loggedInUserHandle = ((viewModelLoggedInGet) ? (viewModelUserHandleGet) : (""));
        }
        // Passes the current viewModel.query value, or null without a view model, to the avatar
        // view through BindingAdapters. It runs only when query, the view model or invalidation is
        // dirty.
        if ((dirtyFlags & 0x1900L) != 0) {
                com.bravilia.android.support.BindingAdapters.setAvatarImageUrlNoAnimation(this.avatarView, viewModelQueryGet);
        }
        // actionButton1, button6, button7 and button8 each take their checked background from one
        // flag: isSearching, isRefreshing, isError and isEmpty respectively.
        if ((dirtyFlags & 0x1820L) != 0) {
                com.bravilia.android.support.BindingAdapters.setDrawerCheckedBackground(this.actionButton1, cIsSearching);
        }
        // Each view update is guarded by the same mask that computed its value, so a default value
        // is applied only when its inputs were dirty in this pass.
        if ((dirtyFlags & 0x1801L) != 0) {
                this.headerLayout.setVisibility(CLoggedInViewGONEViewVISIBLE1);
                this.footerLayout.setVisibility(CLoggedInViewGONEViewVISIBLE1);
                this.button2.setVisibility(CLoggedInViewGONEViewVISIBLE1);
                this.button4.setVisibility(CLoggedInViewGONEViewVISIBLE);
                this.button5.setVisibility(CLoggedInViewGONEViewVISIBLE1);
        }
        // balance goes to nameText and coins to statusText, each through
        // BindingAdapters.setCounter.
        if ((dirtyFlags & 0x1a00L) != 0) {
                com.bravilia.android.support.BindingAdapters.setCounter(this.nameText, viewModelBalanceGet);
        }
        if ((dirtyFlags & 0x1c00L) != 0) {
                com.bravilia.android.support.BindingAdapters.setCounter(this.statusText, viewModelCoinsGet);
        }
        if ((dirtyFlags & 0x1802L) != 0) {
                this.button3.setVisibility(CProfitEnabledViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x1805L) != 0) {
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.infoText, loggedInUserName);
        }
        if ((dirtyFlags & 0x1811L) != 0) {
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, loggedInUserHandle);
        }
        // With no view model, cKeyListener stays null and null is passed to the adapter.
        if ((dirtyFlags & 0x1800L) != 0) {
                com.bravilia.android.support.BindingAdapters.setKeyListener(this.inputField, cKeyListener);
        }
        // Uses the bottomLayoutVisibility computed under the same 0x1803 mask above.
        if ((dirtyFlags & 0x1803L) != 0) {
                this.bottomLayout.setVisibility(bottomLayoutVisibility);
        }
        if ((dirtyFlags & 0x1840L) != 0) {
                com.bravilia.android.support.BindingAdapters.setDrawerCheckedBackground(this.button6, cIsRefreshing);
        }
        if ((dirtyFlags & 0x1808L) != 0) {
                com.bravilia.android.support.BindingAdapters.setDrawerCheckedBackground(this.button7, cIsError);
        }
        if ((dirtyFlags & 0x1880L) != 0) {
                com.bravilia.android.support.BindingAdapters.setDrawerCheckedBackground(this.button8, cIsEmpty);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.loggedIn
        flag 1 (0x2L): viewModel.profitEnabled
        flag 2 (0x4L): viewModel.userName
        flag 3 (0x8L): viewModel.isError
        flag 4 (0x10L): viewModel.userHandle
        flag 5 (0x20L): viewModel.isSearching
        flag 6 (0x40L): viewModel.isRefreshing
        flag 7 (0x80L): viewModel.isEmpty
        flag 8 (0x100L): viewModel.query
        flag 9 (0x200L): viewModel.balance
        flag 10 (0x400L): viewModel.coins
        flag 11 (0x800L): viewModel
        flag 12 (0x1000L): null
        flag 13 (0x2000L): !viewModel.profitEnabled ? View.GONE : View.VISIBLE
        flag 14 (0x4000L): !viewModel.profitEnabled ? View.GONE : View.VISIBLE
        flag 15 (0x8000L): viewModel.loggedIn ? View.GONE : View.VISIBLE
        flag 16 (0x10000L): viewModel.loggedIn ? View.GONE : View.VISIBLE
        flag 17 (0x20000L): viewModel.loggedIn ? viewModel.userName.get() : ""
        flag 18 (0x40000L): viewModel.loggedIn ? viewModel.userName.get() : ""
        flag 19 (0x80000L): !viewModel.profitEnabled ? viewModel.loggedIn : false
        flag 20 (0x100000L): !viewModel.profitEnabled ? viewModel.loggedIn : false
        flag 21 (0x200000L): viewModel.loggedIn ? viewModel.userHandle.get() : ""
        flag 22 (0x400000L): viewModel.loggedIn ? viewModel.userHandle.get() : ""
        flag 23 (0x800000L): viewModel.loggedIn ? View.VISIBLE : View.GONE
        flag 24 (0x1000000L): viewModel.loggedIn ? View.VISIBLE : View.GONE
        flag 25 (0x2000000L): (!viewModel.profitEnabled ? viewModel.loggedIn : false) ? View.VISIBLE : View.GONE
        flag 26 (0x4000000L): (!viewModel.profitEnabled ? viewModel.loggedIn : false) ? View.VISIBLE : View.GONE
    flag mapping end*/
}
