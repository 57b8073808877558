package com.bravilia.android.profile;

import backend.Store;

import org.robolectric.RuntimeEnvironment;

/** The session the app keeps after logging in (what Login and UserAccount.save write). */
public final class LoggedIn {

    private LoggedIn() {
    }

    public static Store.User as(Store.User u) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("is_login", true).putString("id", String.valueOf(u.id)).putString("id2", u.id2)
                .putString("login_username", u.username).putString("token", u.token)
                .putBoolean("login_is_editor", u.editor).putBoolean("login_is_moderator", u.moderator).commit();
        return u;
    }
}
