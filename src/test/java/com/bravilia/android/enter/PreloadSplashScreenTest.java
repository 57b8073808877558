/*
 * Checks that the launch splash screen chooses its next activity from flags in the "settings"
 * preferences. The route helper starts the splash from the package's launch intent, asserts that
 * it finishes and returns the class of the activity it started. The test adds one flag at a time
 * and never clears the earlier ones, so each route is checked with every previous flag still set,
 * and the order of the edits matters.
 */
package com.bravilia.android.enter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bravilia.android.home.HomePage;
import com.bravilia.android.profile.ban.Banned;
import com.bravilia.android.registration.VerificationEmail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreloadSplashScreenTest {

    /**
     * Turns the started intent's component name back into a Class so it can be compared with class
     * literals; a name that cannot be loaded fails the test as an AssertionError instead of a
     * checked exception.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void routesByTheStoredFlags() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With no flags stored, the splash sends the user to Authorization.
        assertEquals(Authorization.class, route());

        prefs.edit().putBoolean("is_login", true).putString("languages_content", "en").commit();
        assertEquals(HomePage.class, route());
        // Starting HomePage with the same preferences checks that it stays open rather than
        // finishing at once.
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        assertFalse(home.isFinishing());

        // is_login is still true here, yet the verification flag decides the route.
        prefs.edit().putBoolean("login_need_verification_email", true).commit();
        assertEquals(VerificationEmail.class, route());

        // With all three flags set, the ban flag decides the route.
        prefs.edit().putBoolean("login_banned", true).commit();
        assertEquals(Banned.class, route());
    }

    private static Class<?> route() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent so the splash starts as the launcher would start it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PreloadSplashScreen splash = Robolectric.buildActivity(PreloadSplashScreen.class, launch).setup().get();
        assertTrue(splash.isFinishing());
        return classOf(shadowOf(splash).getNextStartedActivity());
    }
}
