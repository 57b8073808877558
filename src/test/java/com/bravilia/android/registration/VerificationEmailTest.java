/*
 * Robolectric test of the email verification screen, started from the preferences that sign-up
 * leaves. It resends the mail, tries a taken address and then a free one, and opens the mailed
 * link through the URL-mapping activity. It then checks that the verification screen moves on to
 * the user-details screen, stamps the user as verified and clears the pending-verification flag.
 * The first user exists only to own the taken address.
 */
package com.bravilia.android.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.support.UrlMappingActivity;
import com.bravilia.android.support.UrlMappingActivityTest;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerificationEmailTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void resendsChangesTheEmailAndFollowsTheLink() {
        Store store = backend.server.store();
        store.addUser("reader", "taken@example.org", "secret123");
        // Added second, so this user has id 2, the value stored under "id" below.
        Store.User user = store.addUser("writer", "writer@example.org", "secret123");
        // the state Registration leaves
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        prefs.edit().putString("id", "2").putString("id2", "secret123").putString("id3", user.email).putString("token", user.token)
                .putBoolean("is_login", true).putBoolean("login_need_verification_email", true).putBoolean("login_need_info_user", true).commit();

        VerificationEmail screen = Robolectric.buildActivity(VerificationEmail.class).setup().get();
        // The screen starts with the signed-in user's address.
        assertEquals("writer@example.org", text(screen, R.id.verificationTvEmail));
        screen.findViewById(R.id.verificationBtnResend).performClick();
        String resent = screen.getString(R.string.verifivationMessageNew);
        Backend.waitUntil("the resent message", () -> resent.equals(text(screen, R.id.verificationTvMessage)));
        // The outbox holds only the resent mail, since adding users straight to the store mailed
        // nothing.
        assertEquals(1, backend.server.outbox().size());

        screen.findViewById(R.id.registrationBtnEmailChange).performClick();
        EditText email = screen.findViewById(R.id.verificationEtEmail);
        email.setText("taken@example.org");
        screen.findViewById(R.id.verificationBtnEmailSend).performClick();
        // The address owned by reader raises the not-free box.
        Backend.waitUntil("the taken email marked", () -> screen.findViewById(R.id.verificationRlEmailNotFree).getVisibility() == View.VISIBLE);
        email.setText("writer2@example.org");
        screen.findViewById(R.id.verificationBtnEmailSend).performClick();
        Backend.waitUntil("the new email shown", () -> "writer2@example.org".equals(text(screen, R.id.verificationTvEmail)));
        // The store's user object itself now has the new address, so the server accepted the
        // change.
        assertEquals("writer2@example.org", user.email);

        // the mailed link, opened as a browser would
        String link = backend.server.outbox().get(1).code();
        // Index 1 is the mail sent on the change, addressed to the new email; its code is the
        // whole link.
        assertEquals("writer2@example.org", backend.server.outbox().get(1).to());
        // The mapping activity turns the link into an intent for the verification screen, carrying
        // the link as the verificationUri extra.
        UrlMappingActivity mapping = UrlMappingActivityTest.open(link);
        Intent verify = Backend.nextScreen(mapping);
        assertEquals(link, verify.getStringExtra("verificationUri"));
        // A second verification screen built from that intent goes straight on to the user-details
        // screen.
        VerificationEmail linked = Robolectric.buildActivity(VerificationEmail.class, verify).setup().get();
        assertEquals(RegistrationInfoUser.class.getName(), Backend.nextScreen(linked).getComponent().getClassName());
        // Zero means unverified, so any timestamp passes.
        assertNotEquals(0, user.emailVerifiedAt);
        assertFalse(prefs.getBoolean("login_need_verification_email", true));
    }

    private static String text(VerificationEmail screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
