/*
 * Robolectric test of the screen that collects a new user's name and gender. It seeds a user on
 * the test backend and writes the signed-in preferences. It then fills in name and surname, picks
 * female and presses next. Finally it checks that the home screen is started, that the store's
 * user record holds the entered values and that the pending-details flag is cleared.
 */
package com.bravilia.android.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationInfoUserTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void savesTheInfoAndOpensHome() {
        Store.User user = backend.server.store().addUser("writer", "writer@example.org", "secret123");
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        // Committed before the activity is built, so the screen starts in this signed-in state. Id
        // "1" is the first user added to the fresh store, and id2 holds that user's password.
        prefs.edit().putString("id", "1").putString("id2", "secret123").putBoolean("is_login", true)
                .putString("languages_content", "en").putBoolean("login_need_info_user", true).commit();

        RegistrationInfoUser screen = Robolectric.buildActivity(RegistrationInfoUser.class).setup().get();
        ((EditText) screen.findViewById(R.id.registrationInfoUserEtName)).setText("Ada");
        ((EditText) screen.findViewById(R.id.registrationInfoUserEtSurname)).setText("Lovelace");
        screen.findViewById(R.id.registrationInfoUserRBtnFemale).performClick();
        screen.findViewById(R.id.registrationInfoUserBtnNext).performClick();

        // Backend.nextScreen returns the intent the screen started; only its target class is
        // compared.
        assertEquals(HomePage.class.getName(), Backend.nextScreen(screen).getComponent().getClassName());
        // Read from the store's own user object, so this checks what the server saved, not what
        // the screen shows.
        assertEquals("Ada Lovelace female", user.firstName + " " + user.lastName + " " + user.gender);
        // The default is true, so a missing key fails; only an explicit false passes.
        assertFalse(prefs.getBoolean("login_need_info_user", true));
    }
}
