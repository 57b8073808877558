package com.bravilia.android.home;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravilia.android.Backend;
import com.bravilia.android.enter.Authorization;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Rule
    public Backend backend = new Backend();

    static SharedPreferences logIn(Store.User u, String id2) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("is_login", true).putString("id", String.valueOf(u.id)).putString("id2", id2)
                .putString("languages_content", "en").commit();
        return prefs;
    }

    @Test
    public void aStaleSessionLogsOut() {
        Store.User u = backend.server.store().addUser("reader", "reader@example.org", "secret123");
        SharedPreferences prefs = logIn(u, "stale");
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        assertEquals(Authorization.class.getName(), Backend.nextScreen(home).getComponent().getClassName());
        assertEquals(false, prefs.getBoolean("is_login", false));
    }
}
