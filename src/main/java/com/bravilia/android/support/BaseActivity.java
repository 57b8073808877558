/*
 * Most drawer and bottom bar handlers go through open. It checks the login flag only when asked
 * to, then starts the screen or shows a snackbar, and it always closes the drawer. A subclass
 * calls setDrawerLayout so that closeDrawer has a drawer to close. The purchase screens share
 * listViewModel: onPurchaseCancelled creates it on first use and resets it. bindRecyclerView links
 * a CardsViewModel's cards to a list and passes a chosen card on to PurchaseCallback. The dialog
 * and ad methods are plain helpers that share no state.
 */
package com.bravilia.android.support;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.blog.create.CreateBlog;
import com.bravilia.android.book.create.CreateBook;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.help.HelpMessage;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.home.authorsList.UsersListActivity;
import com.bravilia.android.home.blogsList.BlogsList;
import com.bravilia.android.home.booksList.BooksList;
import com.bravilia.android.home.poemsList.PoemsList;
import com.bravilia.android.messenger.DialogList;
import com.bravilia.android.poem.create.WritePoem;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.profile.bookmarks.BookmarksV2;
import com.bravilia.android.profile.downloaded.SavedList;
import com.bravilia.android.profile.good.PurchaseCallback;
import com.bravilia.android.profile.notification.Notification;
import com.bravilia.android.profile.settings.RulesActivity;
import com.bravilia.android.profile.settings.SettingsList;

import unnamed.CardsViewModel;
import unnamed.ChoiceCardAdapter;

/**
 * Parent of the app's main screens: the drawer and bottom bar click handlers (each screen
 * overrides its own), the ad places (ads show nothing), dialogs and the saved-card picker of the
 * purchase screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Used by showPromoDialog for its two buttons.
     */
    public interface PromoClickListener {
        void onClick();
    }

    /**
     * Null until onPurchaseCancelled first runs. ViewModelProvider scopes it to this activity, so
     * later lookups return the same instance.
     */
    protected CardsViewModel listViewModel;

    /**
     * Null until a subclass calls setDrawerLayout; until then closeDrawer does nothing.
     */
    private DrawerLayout drawerLayout;

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Reads the login flag from the settings preferences; a missing flag counts as signed out.
     */
    private boolean isLogin() {
        return getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE).getBoolean(Constants.isLoginKey, false);
    }

    /** Opens the screen; one that needs a signed-in user shows the "not signed in" note instead. */
    private void open(Class<?> screen, boolean needsLogin, View v) {
        if (!needsLogin || isLogin()) {
            startActivity(new Intent(getApplicationContext(), screen));
        } else {
            SnackbarHelper.getInstance().showNotLoginSnackbar(v);
        }
        closeDrawer();
    }

    public void onClickBooksList(View v) {
        open(BooksList.class, false, v);
    }

    public void onClickPoemsList(View v) {
        open(PoemsList.class, false, v);
    }

    public void onClickBlogsList(View v) {
        open(BlogsList.class, false, v);
    }

    public void onClickUsersList(View v) {
        open(UsersListActivity.class, false, v);
    }

    public void onClickHome(View v) {
        // CLEAR_TOP returns to a HomePage already in the task and drops the screens above it
        // instead of stacking another copy.
        startActivity(new Intent(getApplicationContext(), HomePage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        closeDrawer();
    }

    public void onClickBookmarksDrawer(View v) {
        open(BookmarksV2.class, true, v);
    }

    public void onClickBookmarks(View v) {
        open(BookmarksV2.class, true, v);
    }

    public void onClickSavedDrawer(View v) {
        // Saved books are for Pro users only.
        if (!isLogin() || "1".equals(getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE).getString(Constants.loginProfitKey, "0"))) {
            open(SavedList.class, true, v);
        } else {
            closeDrawer();
        }
    }

    public void onClickNewBookDrawer(View v) {
        // The three create handlers differ only in the rules flag, the "abbreviation" extra and
        // the editor class.
        create(Constants.bookPublishRulesKey, "p_book", CreateBook.class, v);
    }

    public void onClickNewBlogDrawer(View v) {
        create(Constants.blogPublishRulesKey, "p_blog", CreateBlog.class, v);
    }

    public void onClickNewPoemDrawer(View v) {
        create(Constants.poemPublishRulesKey, "p_poem", WritePoem.class, v);
    }

    /** A signed-in writer first accepts the publishing rules of the kind (RulesActivity then opens the editor), later the editor opens at once. */
    private void create(String rulesKey, String abbreviation, Class<?> editor, View v) {
        // Signed out, the else branch runs and open shows the not signed in snackbar instead of
        // the rules. Example: signed in with the book rules flag false, RulesActivity opens with
        // "p_book"; with the flag true, CreateBook opens directly.
        if (isLogin() && !getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE).getBoolean(rulesKey, false)) {
            startActivity(new Intent(getApplicationContext(), RulesActivity.class).putExtra("abbreviation", abbreviation));
            closeDrawer();
        } else {
            open(editor, true, v);
        }
    }

    public void onClickProfileDrawer(View v) {
        onClickProfile(v);
    }

    /**
     * Signed in, the user's own profile opens with the stored id as "userId" (empty if none is
     * stored). Signed out, Authorization opens rather than a snackbar.
     */
    public void onClickProfile(View v) {
        if (isLogin()) {
            startActivity(new Intent(getApplicationContext(), ProfileViewV2.class)
                    .putExtra("userId", getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE).getString(Constants.userIdKey, "")));
        } else {
            startActivity(new Intent(getApplicationContext(), Authorization.class));
        }
        closeDrawer();
    }

    public void onClickMessages(View v) {
        open(DialogList.class, true, v);
    }

    /**
     * onClickNotifications and onClickNotification open the same screen, as do the two bookmarks
     * handlers.
     */
    public void onClickNotifications(View v) {
        open(Notification.class, true, v);
    }

    public void onClickNotification(View v) {
        open(Notification.class, true, v);
    }

    public void onClickSettingsDrawer(View v) {
        open(SettingsList.class, false, v);
    }

    public void onClickHelpDrawer(View v) {
        open(HelpMessage.class, false, v);
    }

    public void onClickEnterDrawer(View v) {
        open(Authorization.class, false, v);
    }

    /** Shakes the view, e.g. the bottom bar button of the screen already shown. */
    public void shakeAnimation(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    /** The banner place: ads show nothing, so it stays hidden. */
    public void intAd(View adView) {
        // A null view is allowed, for layouts without a banner place.
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /** Ads show nothing. */
    public void showInterstitialAd(String adUnitId) {
    }

    /** A confirmation dialog: the button runs onConfirm, cancelling runs onCancel (may be null). */
    public void showPromoDialog(String title, String message, String button, final PromoClickListener onConfirm, final PromoClickListener onCancel) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> {
                    // onConfirm is null-checked as well, so a dialog with no action simply closes.
                    if (onConfirm != null) onConfirm.onClick();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (onCancel != null) onCancel.onClick();
                })
                .show();
    }

    /** Starts (or restarts after a cancelled payment) the saved-card picker's state. */
    public void onPurchaseCancelled() {
        if (listViewModel == null) {
            listViewModel = new ViewModelProvider(this).get(CardsViewModel.class);
        }
        listViewModel.resetFlags();
    }

    /** Lists the saved cards; picking one pays with it through PurchaseCallback. */
    public void bindRecyclerView(CardsViewModel viewModel, RecyclerView recyclerView) {
        final ChoiceCardAdapter adapter = new ChoiceCardAdapter(viewModel);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Observers from an earlier bind are removed first, so binding again does not leave an old
        // adapter receiving cards.
        viewModel.cards.removeObservers(this);
        // The whole list is replaced and redrawn on every change.
        viewModel.cards.observe(this, cards -> {
            adapter.setItems(cards);
            adapter.notifyDataSetChanged();
        });
        viewModel.setCardSelectedListener(card -> {
            // If the activity does not implement PurchaseCallback, the choice is ignored.
            if (this instanceof PurchaseCallback) {
                ((PurchaseCallback) this).onSubscriptionSelected(card);
            }
        });
    }
}
