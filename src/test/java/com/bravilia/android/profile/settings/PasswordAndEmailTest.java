/*
 * Walks PasswordAndEmail through a two-step save. The first press after editing the email reveals
 * a current-password step, and the next press checks that password against the server stub. A
 * wrong password shows a snackbar. The right password combined with an email another account
 * already uses shows the email-taken notice, hides the password step and leaves the user
 * unchanged. A free email with a matching pair of new passwords then saves both, on the server and
 * in the "settings" preferences.
 */
package com.bravilia.android.profile.settings;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordAndEmailTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void checksTheCurrentPasswordRefusesATakenEmailAndSaves() {
        Store.User u = SignedIn.as(backend, "reader");
        backend.server.store().addUser("other", "other@example.org", "secret456");
        PasswordAndEmail screen = Robolectric.buildActivity(PasswordAndEmail.class).setup().get();
        EditText email = screen.findViewById(R.id.settingsPasswordAndEmailEtEmail);
        EditText password = screen.findViewById(R.id.settingsPasswordAndEmailEtPassword);
        View save = screen.findViewById(R.id.settingsPasswordAndEmailListBtnSave);
        View currentPasswordStep = screen.findViewById(R.id.settingsPasswordAndEmailSvPassword);
        // The email field is filled from the signed-in user's account.
        assertEquals("reader@example.org", email.getText().toString());

        email.setText("other@example.org");
        save.performClick();
        // Changing the email needs the current password first, so this press opens that step
        // instead of sending anything.
        assertEquals(View.VISIBLE, currentPasswordStep.getVisibility());
        password.setText("wrong-one");
        save.performClick();
        String wrong = screen.getString(R.string.passwordAndEmailIncorrectPassword);
        Backend.waitUntil("the wrong password", () -> screen.findViewById(R.id.snackbar_text) != null
                && wrong.equals(((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString()));
        // secret123 is the password that SignedIn gives every test user.
        password.setText("secret123");
        save.performClick();
        Backend.waitUntil("the taken email", () -> screen.findViewById(R.id.settingsPasswordAndEmailRlEmailNotFree).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, currentPasswordStep.getVisibility());
        // The refused save changed neither the email nor the password on the server.
        assertEquals("reader@example.org secret123", u.email + " " + u.password);

        email.setText("new@example.org");
        ((EditText) screen.findViewById(R.id.settingsPasswordAndEmailEtNewPassword)).setText("newpass12");
        ((EditText) screen.findViewById(R.id.settingsPasswordAndEmailEtNewPasswordAgain)).setText("newpass12");
        // Pressed twice, as in the first round: once to bring back the current-password step that
        // the refusal hid, and once to send.
        save.performClick();
        save.performClick();
        // A finished save empties the password field, which is how the test knows it is done.
        Backend.waitUntil("the save", () -> password.length() == 0);
        assertEquals("new@example.org newpass12", u.email + " " + u.password);
        SharedPreferences prefs = screen.getSharedPreferences("settings", 0);
        // According to this assertion, the preference key "id3" holds the email and "id2" holds
        // the password.
        assertEquals("new@example.org newpass12", prefs.getString("id3", "") + " " + prefs.getString("id2", ""));
    }
}
