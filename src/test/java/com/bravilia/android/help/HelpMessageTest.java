/*
 * Fills the help form, sends it and follows the confirmation screen's button. The Backend rule
 * provides a server whose store records each submitted message. okFrom builds a new
 * HelpMessageSend from the intent that sending produced and returns where its button leads.
 * Because each call builds a new screen, the destination follows the is_login flag stored at that
 * moment.
 */
package com.bravilia.android.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.HomePage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpMessageTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void sendsTheMessageAndReturnsByLoginState() {
        HelpMessage help = Robolectric.buildActivity(HelpMessage.class).setup().get();
        ((EditText) help.findViewById(R.id.helpMessageEtMessage)).setText("The reader stops at chapter 3.");
        ((EditText) help.findViewById(R.id.helpMessageEtEmail)).setText("reader@example.org");
        help.findViewById(R.id.helpMassageBtnSend).performClick();

        Intent next = Backend.nextScreen(help);
        assertEquals(HelpMessageSend.class.getName(), next.getComponent().getClassName());
        // The store keeps each message as an array with the email first and the text second.
        assertArrayEquals(new String[]{"reader@example.org", "The reader stops at chapter 3."},
                backend.server.store().helpMessages.get(0));

        // Logged out, the button leads to Authorization; after is_login is set, the same intent
        // leads to HomePage.
        assertEquals(Authorization.class.getName(), okFrom(next).getComponent().getClassName());
        help.getSharedPreferences("settings", 0).edit().putBoolean("is_login", true).commit();
        assertEquals(HomePage.class.getName(), okFrom(next).getComponent().getClassName());
    }

    private static Intent okFrom(Intent intent) {
        // A fresh activity on every call, so changed preferences are read again.
        HelpMessageSend sent = Robolectric.buildActivity(HelpMessageSend.class, intent).setup().get();
        sent.findViewById(R.id.helpMessageSendBtn).performClick();
        return shadowOf(sent).getNextStartedActivity();
    }
}
