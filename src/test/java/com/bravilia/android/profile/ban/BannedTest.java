/*
 * Tests of the ban screen, starting from preferences that mark the session as logged in and banned
 * while the ban itself lives in the backend store. One test checks the days left and the reason,
 * then moves the store clock past the end and expects resuming to go to the home page with the
 * banned flag cleared. The other checks that a permanent ban shows its own text and keeps the flag
 * even ten years on.
 */
package com.bravilia.android.profile.ban;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.TextView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannedTest {

    @Rule
    public Backend backend = new Backend();

    /** the session the app keeps after logging in, as the splash reads it */
    private Store.User loggedIn() {
        Store.User u = backend.server.store().addUser("reader", "reader@example.org", "secret123");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        // These are the "settings" keys the screen reads: is_login, login_banned, id and id2.
        prefs.edit().putBoolean("is_login", true).putBoolean("login_banned", true)
                .putString("id", String.valueOf(u.id)).putString("id2", u.id2).commit();
        return u;
    }

    @Test
    public void showsTheDaysLeftAndGoesHomeOnceTheBanEnds() {
        Store.User u = loggedIn();
        // A seven-day, non-permanent ban with the reason code "massfollowing". The screen shows
        // this code as "Reason: mass following" followed by a newline.
        backend.server.store().ban(u.id, 7, false, "massfollowing");
        ActivityController<Banned> screen = Robolectric.buildActivity(Banned.class).setup();
        Banned banned = screen.get();
        TextView daysLeft = banned.findViewById(R.id.bannedDaysLeft);
        // The ban data loads in the background, so the test polls until the text view is filled.
        Backend.waitUntil("the ban data", () -> daysLeft.length() > 0);
        assertEquals("7 days left", daysLeft.getText().toString());
        assertEquals("Reason: mass following\n", ((TextView) banned.findViewById(R.id.bannedRules)).getText().toString());

        backend.server.store().advance(Duration.ofDays(7));
        // After seven days have passed on the store clock, pause then resume makes the screen
        // check the ban again.
        screen.pause().resume();
        assertEquals(HomePage.class.getName(), Backend.nextScreen(banned).getComponent().getClassName());
        // The default here is true, so the assertion passes only if false is actually stored, not
        // if the key is simply removed.
        assertEquals(false, banned.getSharedPreferences("settings", 0).getBoolean("login_banned", true));
    }

    @Test
    public void aPermanentBanHasNoEnd() {
        Store.User u = loggedIn();
        // A length of 0 days combined with the permanent flag.
        backend.server.store().ban(u.id, 0, true, "spam");
        backend.server.store().advance(Duration.ofDays(3650));
        Banned banned = Robolectric.buildActivity(Banned.class).setup().get();
        TextView daysLeft = banned.findViewById(R.id.bannedDaysLeft);
        Backend.waitUntil("the ban data", () -> daysLeft.length() > 0);
        assertEquals(banned.getString(R.string.bannedPermanent), daysLeft.getText().toString());
        // The default here is false, so this passes only if true is still stored.
        assertEquals(true, banned.getSharedPreferences("settings", 0).getBoolean("login_banned", false));
    }
}
