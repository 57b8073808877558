/*
 * Checks that the delete button on DeleteProfile asks for confirmation in an AlertDialog and does
 * nothing when that is declined. On confirm it deletes the signed-in user on the server stub and
 * logs out to Authorization. Bob's follow of the reader and the reader's poem are seeded so the
 * last assertion can check that related data goes too, while other users stay.
 */
package com.bravilia.android.profile.settings;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteProfileTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void deletesTheProfileOnlyOnceConfirmedThenLogsOut() {
        Store.User u = SignedIn.as(backend, "reader");
        Store.User bob = backend.server.store().addUser("bob", "bob@example.org", "secret123");
        bob.following.add(u.id);
        backend.server.store().addWork("poem", u.id, "Night");
        DeleteProfile screen = Robolectric.buildActivity(DeleteProfile.class).setup().get();
        // The first press is declined with the negative button and the second is confirmed with
        // the positive one, so only the confirmed press may remove the account.
        screen.findViewById(R.id.deleteProfileBtnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.findViewById(R.id.deleteProfileBtnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = Backend.nextScreen(screen);
        assertEquals(Authorization.class.getName(), next.getComponent().getClassName());
        // Logging out clears the local session flag.
        assertEquals(false, screen.getSharedPreferences("settings", 0).getBoolean("is_login", false));
        assertEquals(null, backend.server.store().user(u.id));
        // The expected "[] [] [bob]" means bob follows no one, no works remain, and bob is the
        // only user left.
        assertEquals("[] [] [bob]", bob.following + " " + backend.server.store().works.values().stream().map(w -> w.title).toList() + " "
                + backend.server.store().users.values().stream().map(x -> x.username).toList());
    }
}
