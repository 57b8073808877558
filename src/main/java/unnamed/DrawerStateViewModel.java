/*
 * Holds the bindable state of a navigation drawer screen: its open state, login details read from
 * the "settings" preferences, screen selection flags, and three text values mirrored from
 * BadgeCounters live data. The constructor registers forever-observers on those three sources and
 * then reads preferences. onCleared() removes the observers, since observeForever ties them to no
 * lifecycle. The key and drawer listeners are built on first get and then reused unless a setter
 * replaces them, and both clear openState.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.bravilia.android.search.SearchActivity;
import com.bravilia.android.support.BadgeCounters;
import com.bravilia.android.support.GlobalApplication;

public class DrawerStateViewModel extends ViewModel {
    /**
     * Kept in fields so removeSourceObservers() can unregister the same instances that were
     * registered.
     */
    private Observer<String> queryObserver;
    private Observer<String> balanceObserver;
    private Observer<String> coinsObserver;
    /**
     * Mirrors BadgeCounters.getAvatarUrl(); balance mirrors the notification count and coins the
     * messages count, each set by its observer.
     */
    public ObservableField<String> query = new ObservableField<>("");
    public ObservableField<String> balance = new ObservableField<>("0");
    public ObservableField<String> coins = new ObservableField<>("0");
    /**
     * True while the drawer is open; set by the drawer listener, by setDrawerOpen() and by the
     * Enter key handler.
     */
    public ObservableBoolean openState = new ObservableBoolean(false);
    public ObservableBoolean loggedIn = new ObservableBoolean(false);
    public ObservableBoolean profitEnabled = new ObservableBoolean(false);
    public ObservableField<String> userName = new ObservableField<>("");
    public ObservableField<String> userHandle = new ObservableField<>("");
    public ObservableBoolean isSearching = new ObservableBoolean(false);
    public ObservableBoolean isEmpty = new ObservableBoolean(false);
    public ObservableBoolean isRefreshing = new ObservableBoolean(false);
    public ObservableBoolean isError = new ObservableBoolean(false);
    /** Hides the no-connection block of the home page. */
    public ObservableBoolean hidden = new ObservableBoolean(true);
    public ObservableBoolean hidePromo = new ObservableBoolean(false);
    public ObservableBoolean isPromoLayout = new ObservableBoolean(false);
    /** Marks the drawer entry of the current screen: books (enabled), poems, blogs or users. */
    public ObservableBoolean enabled = new ObservableBoolean(false);
    public ObservableBoolean poemsSelected = new ObservableBoolean(false);
    public ObservableBoolean blogsSelected = new ObservableBoolean(false);
    public ObservableBoolean usersListSelected = new ObservableBoolean(false);
    private View.OnKeyListener keyListener;
    private DrawerLayout.SimpleDrawerListener drawerListener;
    public DrawerStateViewModel() {
        observeSources();
        // Runs after the observers are registered, so the login fields reflect preferences at
        // creation time; refresh() must be called again to pick up later changes.
        refresh();
    }

    private void observeSources() {
         queryObserver = new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                query.set(s);
            }
        };
         balanceObserver = new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                balance.set(s);
            }
        };
         coinsObserver = new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                coins.set(s);
            }
        };
        // observeForever delivers the current value, if there is one, right away, and keeps these
        // observers registered until onCleared() removes them.
        BadgeCounters.getAvatarUrl().observeForever(queryObserver);
        BadgeCounters.getNotificationCount().observeForever(balanceObserver);
        BadgeCounters.getMessagesCount().observeForever(coinsObserver);
    }

    private void removeSourceObservers(){
        BadgeCounters.getAvatarUrl().removeObserver(queryObserver);
        BadgeCounters.getNotificationCount().removeObserver(balanceObserver);
        BadgeCounters.getMessagesCount().removeObserver(coinsObserver);
    }

    public View.OnKeyListener getKeyListener() {
        // Created once and cached; a listener passed to setKeyListener() replaces it.
        if (keyListener == null){
            keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled, so one Enter press starts the search once rather
                    // than on both down and up.
                    if (event.getAction() == KeyEvent.ACTION_DOWN){
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                // Starts SearchActivity on the users tab with the typed text. The
                                // application context needs FLAG_ACTIVITY_NEW_TASK because it is
                                // not an activity, and the cast requires the listener to sit on an
                                // EditText.
                                GlobalApplication.getAppContext().startActivity(new Intent(GlobalApplication.getAppContext().getApplicationContext(), SearchActivity.class)
                                        .putExtra("startTabTitleSlug", "users")
                                        .putExtra("search", ((EditText) v).getText().toString())
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                // Consumes the Enter press and marks the drawer closed.
                                openState.set(false);
                                return true;

                        }
                    }
                    // Other keys and key-up events pass through to the view.
                    return false;
                }
            };
        }
        return keyListener;
    }

    public DrawerLayout.SimpleDrawerListener getDrawerListener() {
        // Created once and reused, like the key listener.
        if (drawerListener == null){
            drawerListener = new DrawerLayout.SimpleDrawerListener(){
                @Override
                public void onDrawerClosed(View drawerView) {
                    openState.set(false);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    openState.set(true);
                }
            };
        }
        return drawerListener;
    }

    /**
     * Reads the login flag, profit flag, display name and handle from the "settings" preferences;
     * mode 0 equals Context.MODE_PRIVATE.
     */
    public void refresh(){
        loggedIn.set(GlobalApplication.getAppContext()
                .getSharedPreferences("settings",0).getBoolean("is_login",false));
        // Profit is enabled only when login_profit is the string "1"; a missing key defaults to
        // "0", which gives false.
        profitEnabled.set("1".equals(
                GlobalApplication.getAppContext()
                        .getSharedPreferences("settings",0).getString("login_profit","0")));
        userName.set( GlobalApplication.getAppContext()
                .getSharedPreferences("settings",Context.MODE_PRIVATE).getString("name",""));
        // A missing login_username gives "@name".
        userHandle.set("@" + GlobalApplication.getAppContext()
                .getSharedPreferences("settings",Context.MODE_PRIVATE).getString("login_username","name"));
    }

    public void setDrawerOpen(boolean drawerOpen) {
        this.openState.set(drawerOpen);
    }

    public void setKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setDrawerListener(DrawerLayout.SimpleDrawerListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    @Override
    protected void onCleared() {
        // Without this, the forever-observers would keep this view model reachable from
        // BadgeCounters after it is cleared.
        removeSourceObservers();
        super.onCleared();
    }
}
