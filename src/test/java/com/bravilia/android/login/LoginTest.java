/*
 * Tests the Login screen against the local backend by filling the email and password fields and
 * pressing enter. Each test then checks the next screen and the is_login flag in the "settings"
 * preferences. One test covers a good login. The other covers an empty form and a wrong password,
 * after which the screen stays open, the button is clickable again and the server's message shows
 * in a snackbar.
 */
package com.bravilia.android.login;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void logsInWithEmailAndPassword() {
        // The account the form logs into; its password must match what is typed below.
        backend.server.store().addUser("reader", "reader@example.org", "secret123");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEtEmail)).setText("reader@example.org");
        ((EditText) login.findViewById(R.id.loginEtPassword)).setText("secret123");
        login.findViewById(R.id.loginBtnEnter).performClick();

        // nextScreen returns the intent the login started, which must target HomePage.
        assertEquals(HomePage.class.getName(), Backend.nextScreen(login).getComponent().getClassName());
        // is_login reads false when absent, so true means the login wrote it.
        assertEquals(true, login.getSharedPreferences("settings", 0).getBoolean("is_login", false));
    }

    @Test
    public void refusesEmptyFieldsAndAWrongPassword() {
        backend.server.store().addUser("reader", "reader@example.org", "secret123");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText email = login.findViewById(R.id.loginEtEmail), password = login.findViewById(R.id.loginEtPassword);
        View enter = login.findViewById(R.id.loginBtnEnter);

        // With both fields empty, the snackbar must carry the app's loginFieldsEmpty string.
        enter.performClick();
        // findViewById returns null until the snackbar is shown, hence the wait before reading its
        // text.
        Backend.waitUntil("the snackbar", () -> login.findViewById(R.id.snackbar_text) != null);
        assertEquals(login.getString(R.string.loginFieldsEmpty), ((TextView) login.findViewById(R.id.snackbar_text)).getText().toString());

        email.setText("reader@example.org");
        password.setText("wrong-one");
        enter.performClick();
        // The progress bar turning GONE marks that the server's answer to the wrong password has
        // been handled.
        Backend.waitUntil("the answer", () -> login.findViewById(R.id.loginProgressBar).getVisibility() == View.GONE);
        // After a failed attempt the button is clickable again, the screen is not finishing, and
        // no login is saved.
        assertEquals(true, enter.isClickable());
        assertEquals(false, login.isFinishing());
        assertEquals(false, login.getSharedPreferences("settings", 0).getBoolean("is_login", false));
        // The snackbar text now comes from the server and replaces the earlier one, so the test
        // polls for it instead of reading it once.
        Backend.waitUntil("the server's message", () -> "Wrong password".equals(((TextView) login.findViewById(R.id.snackbar_text)).getText().toString()));
    }
}
