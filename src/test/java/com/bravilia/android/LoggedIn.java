/*
 * Test helper that puts the app into a logged-in state by writing the user's session fields into
 * the "settings" shared preferences of the Robolectric application, with no server call.
 */
package com.bravilia.android;

import backend.Store;

import org.robolectric.RuntimeEnvironment;

/** The session the app keeps after logging in (what Login and UserAccount.save write). */
public final class LoggedIn {

    private LoggedIn() {
    }

    public static Store.User as(Store.User u) {
        // commit() writes synchronously, so an activity built right after this call already reads
        // the session. The pro flag is stored as the string "1" or "0", while the editor and
        // moderator flags are stored as booleans.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("is_login", true).putString("id", String.valueOf(u.id)).putString("id2", u.id2)
                .putString("id3", u.email).putString("login_username", u.username).putString("token", u.token)
                .putString("login_profit", u.pro ? "1" : "0")
                .putBoolean("login_is_editor", u.editor).putBoolean("login_is_moderator", u.moderator).commit();
        // The user is returned so a call can be chained inside a test.
        return u;
    }
}
