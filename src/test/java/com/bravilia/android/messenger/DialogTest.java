package com.bravilia.android.messenger;

import android.content.SharedPreferences;

import backend.Store;

import org.robolectric.RuntimeEnvironment;

public class DialogTest {

    /** the session the app keeps after logging in */
    static Store.User logIn(Store store) {
        Store.User u = store.addUser("reader", "reader@example.org", "secret123");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        prefs.edit().putBoolean("is_login", true).putString("id", String.valueOf(u.id)).putString("id2", u.id2)
                .putString("login_username", u.username).commit();
        return u;
    }
}
