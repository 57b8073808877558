package com.bravilia.android.profile.settings;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;


/** Test helper: a user in the stub's Store and the session prefs the app keeps once that user has logged in. */
final class SignedIn {

    static Store.User as(Backend backend, String username) {
        return LoggedIn.as(backend.server.store().addUser(username, username + "@example.org", "secret123"));
    }
}
