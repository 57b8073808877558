/*
 * Binds the profile screen layout, which has 58 view slots including an included bottom navigation
 * binding. It keeps two view models: a DrawerStateViewModel for the coins counter and the promo
 * text, and a ProfileViewModel passed on to the bottom navigation. Setters and observable changes
 * set bits in mDirtyFlags and request a rebind. executeBindings later takes and clears those bits,
 * reads only the values whose bits are set, and updates the views and observable registrations.
 * The included binding is invalidated, checked for pending work and executed along with this one,
 * and it shares the lifecycle owner.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import com.bravilia.android.support.BindingAdapters;

public class ProfileViewBinding2 extends ProfileViewBinding {
    /**
     * Describes the included layout: slot 0, the root, contains bottom_navigation_binding, whose
     * binding lands in slot 3.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(58);
        sIncludes.setIncludes(0, new String[]{"bottom_navigation_binding"}, new int[]{3}, new int[]{com.bravilia.android.R.layout.bottom_navigation_binding});
        // Maps view ids to slots 4 to 57 of the bindings array. Slots 0 to 2 are not listed here;
        // they hold the root layout and two text views.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewAppBarLayout, 4);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewToolBar, 5);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewToolBarTitle, 6);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewToolBarTimeLogin, 7);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewBtnBack, 8);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewIvCover, 9);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewIvBlurImageCover, 10);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewLLStatusOnline, 11);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewTvOvalStatusOnline, 12);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewTvOnlineStatus, 13);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewIvFacebook, 14);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewIvInstagram, 15);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewIvWeb, 16);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewRlMainUserAvatar, 17);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewCiMainUserAvatar, 18);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewTvPro, 19);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewTvUserName, 20);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewLlUserUsername, 21);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewTvUserUsername, 22);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewIvVerifed, 23);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewTvDescription, 24);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewIvBtnSubscribeShadowSubscribeAndMsg, 25);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewIvBtnSubscribeShadowSubscribeAndMsgAndStatistics, 26);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewRlSubscribeAndMsg, 27);
        sViewsWithIds.put(com.bravilia.android.R.id.helpView, 28);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewLlStatisticsFollowEdit, 29);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewBtnStatistics, 30);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewBtnSendGift, 31);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewBtnSubscribe, 32);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewBtnSendUserMsg, 33);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewTvBlockMsg, 34);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewLlStatsBlock, 35);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockRlBook, 36);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockTvBooksCount, 37);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockTvBook, 38);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockRlBlog, 39);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockTvBlogCount, 40);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockTvBlog, 41);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockRlSubscribersCount, 42);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockTvSubscribersCount, 43);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockTvSubscribers, 44);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockRlSubscriptionsCount, 45);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockTvSubscriptionsCount, 46);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewStatsBlockTvSubscriptions, 47);
        sViewsWithIds.put(com.bravilia.android.R.id.tv, 48);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewV2TvBlogs, 49);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewV2BtnAllBlogs, 50);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewV2RvUserBlogsHorizontal, 51);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewV2TvBooks, 52);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewV2BtnAllBooks, 53);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewV2RvUserBooksHorizontal, 54);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewV2TvPoems, 55);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewV2BtnAllPoems, 56);
        sViewsWithIds.put(com.bravilia.android.R.id.profileViewV2RvUserPoemsHorizontal, 57);
    }

    @Nullable
    private final BottomNavigationBinding bottomNavigation;
    @NonNull
    private final android.widget.TextView promoTextView;
    /**
     * Bit flags for pending work: 0x1 isPromoLayout, 0x2 coins, 0x4 hidePromo, 0x8 viewModel, 0x10
     * profile, 0x20 everything. Starting at -1 marks every bit dirty until the constructor's
     * invalidateAll narrows it to 0x20.
     */
    private long mDirtyFlags = -1L;

    public ProfileViewBinding2(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and returns the 58-slot array that the private
        // constructor reads by index.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 58, sIncludes, sViewsWithIds));
    }

    private ProfileViewBinding2(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 matches the three observable local field ids, 0 to 2, handled in onFieldChange.
        super(bindingComponent, root, 3
                , (android.view.View) bindings[28]
                , (com.google.android.material.appbar.AppBarLayout) bindings[4]
                , (android.widget.ImageButton) bindings[8]
                , (android.widget.ImageButton) bindings[31]
                , (android.widget.ImageButton) bindings[33]
                , (android.widget.ImageButton) bindings[30]
                , (android.widget.Button) bindings[32]
                , (de.hdodenhof.circleimageview.CircleImageView) bindings[18]
                , (android.view.View) bindings[10]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[25]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[26]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[9]
                , (android.widget.ImageView) bindings[14]
                , (android.widget.ImageView) bindings[15]
                , (android.widget.ImageView) bindings[23]
                , (android.widget.ImageView) bindings[16]
                , (android.widget.LinearLayout) bindings[11]
                , (android.widget.LinearLayout) bindings[29]
                , (android.widget.LinearLayout) bindings[35]
                , (android.widget.LinearLayout) bindings[21]
                , (android.widget.RelativeLayout) bindings[17]
                , (android.widget.RelativeLayout) bindings[27]
                , (android.widget.RelativeLayout) bindings[39]
                , (android.widget.RelativeLayout) bindings[36]
                , (android.widget.RelativeLayout) bindings[42]
                , (android.widget.RelativeLayout) bindings[45]
                , (android.widget.TextView) bindings[41]
                , (android.widget.TextView) bindings[40]
                , (android.widget.TextView) bindings[38]
                , (android.widget.TextView) bindings[37]
                , (android.widget.TextView) bindings[44]
                , (android.widget.TextView) bindings[43]
                , (android.widget.TextView) bindings[47]
                , (android.widget.TextView) bindings[46]
                , (androidx.appcompat.widget.Toolbar) bindings[5]
                , (android.widget.TextView) bindings[7]
                , (android.widget.TextView) bindings[6]
                , (android.widget.TextView) bindings[34]
                , (android.widget.TextView) bindings[24]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[13]
                , (android.view.View) bindings[12]
                , (android.widget.TextView) bindings[19]
                , (android.widget.TextView) bindings[20]
                , (android.widget.TextView) bindings[22]
                , (android.widget.Button) bindings[50]
                , (android.widget.Button) bindings[53]
                , (android.widget.Button) bindings[56]
                , (android.widget.RelativeLayout) bindings[0]
                , (androidx.recyclerview.widget.RecyclerView) bindings[51]
                , (androidx.recyclerview.widget.RecyclerView) bindings[54]
                , (androidx.recyclerview.widget.RecyclerView) bindings[57]
                , (android.widget.TextView) bindings[49]
                , (android.widget.TextView) bindings[52]
                , (android.widget.TextView) bindings[55]
                , (android.widget.TextView) bindings[48]
        );
        this.bottomNavigation = (BottomNavigationBinding) bindings[3];
        // setContainedBinding links the included binding to this one as its parent.
        setContainedBinding(this.bottomNavigation);
        this.promoTextView = (android.widget.TextView) bindings[1];
        // The tags on these three views served to locate them during mapping; clearing them leaves
        // the views untagged.
        this.promoTextView.setTag(null);
        this.coinsTextView.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks everything dirty and schedules the first full bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment is enough because 0x20 falls inside every mask executeBindings
            // tests (0x2f, 0x2a, 0x2d, 0x30).
            mDirtyFlags = 0x20L;
        }
        // The included binding keeps its own flags, so it is invalidated separately.
        this.bottomNavigation.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports pending work while any bit is set here or in the included binding.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (bottomNavigation.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // The ids 9 and 6 are the ones the setters pass to notifyPropertyChanged. Any other id
        // returns false, so the caller knows the variable is not part of this layout.
        if (9 == variableId) {
            setViewModel((DrawerStateViewModel) variable);
        } else if (6 == variableId) {
            setProfile((ProfileViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable DrawerStateViewModel ViewModel) {
        // There is no equality check: setting the same view model again still dirties 0x8 and
        // rebinds the coins and promo state.
        this.viewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public void setProfile(@Nullable ProfileViewModel Profile) {
        // Dirties 0x10, which executeBindings uses only to pass the profile to the bottom
        // navigation.
        this.profile = Profile;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding gets the same owner, so its observations follow the same lifecycle.
        bottomNavigation.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 is isPromoLayout, 1 is coins and
        // 2 is hidePromo. Returning true tells the base class a rebind is needed.
        switch (localFieldId) {
            case 0:
                return onBooleanFlag1Changed((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1:
                return onTextChanged((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2:
                return onBooleanFlag4Changed((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }

    private boolean onBooleanFlag1Changed(androidx.databinding.ObservableBoolean BooleanFlag, int fieldId) {
        // fieldId 0 stands for a change of the whole observable value; other property ids are
        // ignored.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onTextChanged(androidx.databinding.ObservableField<java.lang.String> Text, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                // Only bit 0x2 is set, so the next pass refreshes the counter without recomputing
                // promo visibility.
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onBooleanFlag4Changed(androidx.databinding.ObservableBoolean BooleanFlag, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                // Bit 0x4 makes the next pass recompute promo visibility, and with it whether
                // isPromoLayout is read.
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags under the lock means changes that arrive while views are
        // being updated set fresh bits for another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The fields are copied to locals, so one pass sees a single view model and profile even
        // if a setter runs meanwhile.
        DrawerStateViewModel viewModel = this.viewModel;
        java.lang.String Text = null;
        ProfileViewModel profile = this.profile;
        boolean promoAllowed = false;
        int promoVisibility = 0;
        boolean hidePromoValue = false;
        ObservableField<String> coins = null;
        ObservableBoolean isPromoLayout = null;
        ObservableBoolean hidePromo = null;
        boolean promoLayout = false;
        boolean showPromo = false;

        // 0x2f covers every bit that affects the coins text or promo visibility; a pass caused
        // only by the profile (0x10) skips this block.
        if ((dirtyFlags & 0x2fL) != 0) {
            // 0x2a means coins, viewModel or invalidate-all. With a null view model the
            // registration is cleared and Text stays null.
            if ((dirtyFlags & 0x2aL) != 0) {
                coins = (viewModel != null) ? viewModel.coins : null;
                // updateRegistration moves the listener for slot 1 to the current coins field, so
                // a replaced view model's old field stops triggering rebinds.
                updateRegistration(1, coins);
                if (coins != null) {
                    Text = coins.get();
                }
            }
            // 0x2d means isPromoLayout, hidePromo, viewModel or invalidate-all. A null hidePromo
            // counts as false, so promo is allowed.
            if ((dirtyFlags & 0x2dL) != 0) {
                hidePromo = (viewModel != null) ? viewModel.hidePromo : null;
                updateRegistration(2, hidePromo);
                hidePromoValue = (hidePromo != null) ? hidePromo.get() : false;
                promoAllowed = !hidePromoValue;
                if ((dirtyFlags & 0x2dL) != 0) {
                    // 0x80 records that isPromoLayout must be read. When promo is hidden its value
                    // cannot change the outcome, so it is neither read nor re-registered.
                    if (promoAllowed) {
                        dirtyFlags |= 0x80L;
                    } else {
                        dirtyFlags |= 0x40L;
                    }
                }
            }
        }

        if ((dirtyFlags & 0x80L) != 0) {
            isPromoLayout = (viewModel != null) ? viewModel.isPromoLayout : null;
            updateRegistration(0, isPromoLayout);
            promoLayout = (isPromoLayout != null) ? isPromoLayout.get() : false;
        }

        if ((dirtyFlags & 0x2dL) != 0) {
            // the promo text is shown only for the promo layout while it is not hidden
            showPromo = promoAllowed ? promoLayout : false;
            if ((dirtyFlags & 0x2dL) != 0) {
                if (showPromo) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
            // For example, hidePromo false and isPromoLayout true give VISIBLE; hidePromo true
            // gives GONE whatever isPromoLayout holds.
            promoVisibility = showPromo ? android.view.View.VISIBLE : android.view.View.GONE;
        }

        // 0x30 means profile or invalidate-all; the profile is handed to the included binding
        // rather than bound to views here.
        if ((dirtyFlags & 0x30L) != 0) {
            this.bottomNavigation.setProfile(profile);
        }
        if ((dirtyFlags & 0x2dL) != 0) {
            this.promoTextView.setVisibility(promoVisibility);
        }
        if ((dirtyFlags & 0x2aL) != 0) {
            // setCounter receives a null Text when there is no view model or no coins field.
            BindingAdapters.setCounter(this.coinsTextView, Text);
        }
        // Runs the included binding's pending bindings in the same pass, after this binding's own
        // views are set.
        executeBindingsOn(bottomNavigation);
    }
}
