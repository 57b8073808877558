package com.bravilia.android.profile.settings;

import backend.Store;

import com.bravilia.android.Backend;

import org.robolectric.RuntimeEnvironment;

/** Test helper: a user in the stub's Store and the session prefs the app keeps once that user has logged in. */
final class SignedIn {

    static Store.User as(Backend backend, String username) {
        Store.User u = backend.server.store().addUser(username, username + "@example.org", "secret123");
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("is_login", true)
                .putString("id", String.valueOf(u.id)).putString("id2", u.id2).putString("id3", u.email)
                .putString("login_username", username).commit();
        return u;
    }
}
