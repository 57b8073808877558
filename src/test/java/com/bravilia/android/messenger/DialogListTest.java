/*
 * Tests the conversation list. It seeds messages between the logged-in reader and two users, then
 * opens DialogList. It checks each row's name, last message, unread count, online mark and time.
 * It then opens a chat from a row and deletes all conversations through the toolbar menu and its
 * confirm dialog. The static text helper is reused by SearchUserForMsgTest.
 */
package com.bravilia.android.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.objects.UserAccount;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogListTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Reads the text of the TextView with the given id inside a row; it throws if that view is
     * missing or is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsConversationsOpensOneAndDeletesAll() {
        Store store = backend.server.store();
        // The session user, with a verified email, from DialogTest.logIn.
        Store.User me = DialogTest.logIn(store);
        Store.User ann = store.addUser("ann", "ann@example.org", "secret123"), bob = store.addUser("bob", "bob@example.org", "secret123");
        ann.firstName = "Ann";
        ann.lastName = "Lee";
        // Ann gets a last login of now and bob gets none, the one difference the online-indicator
        // checks below rely on.
        ann.lastLogin = store.now();
        // Bob's message to me is already read and my reply to him is the latest, so his row shows
        // my message with no unread count.
        store.addMessage(bob.id, me.id, "hello").read = true;
        store.addMessage(me.id, bob.id, "see\nyou");
        // Two unread messages from ann give the count "2", with "are you there?" as her last
        // message.
        store.addMessage(ann.id, me.id, "hi");
        store.addMessage(ann.id, me.id, "are you there?");

        DialogList list = Robolectric.buildActivity(DialogList.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.dialogListRv);
        // One row per partner; ann's row comes first, her messages having been added last.
        Backend.waitUntil("the conversations", () -> rv.getChildCount() == 2);
        View annRow = rv.getChildAt(0), bobRow = rv.getChildAt(1);
        assertEquals("Ann Lee", text(annRow, R.id.messengerDialogListName));
        assertEquals("are you there?", text(annRow, R.id.messengerDialogListMsg));
        assertEquals("2", text(annRow, R.id.messengerDialogListCountUnReadMsg));
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.messengerDialogListOnlineIndicator).getVisibility());
        // A width above zero shows the layout gave the name view room.
        assertTrue(annRow.findViewById(R.id.messengerDialogListName).getWidth() > 0);   // the row leaves room for the name
        // Messages added just now show their time as two-digit hours and minutes.
        assertTrue(text(annRow, R.id.messengerDialogListDate).matches("\\d\\d:\\d\\d"));
        assertEquals("bob", text(bobRow, R.id.messengerDialogListName));
        // My own last message gets the dialogListMyMessage prefix, and the newline in "see\nyou"
        // shows as a space.
        assertEquals(list.getString(R.string.dialogListMyMessage) + " see you", text(bobRow, R.id.messengerDialogListMsg));
        assertEquals(View.GONE, bobRow.findViewById(R.id.messengerDialogListCountUnReadMsg).getVisibility());
        assertEquals(View.GONE, bobRow.findViewById(R.id.messengerDialogListOnlineIndicator).getVisibility());

        // Clicking a row starts Dialog with the partner as a serialized UserAccount whose id is
        // the string form of ann's id.
        annRow.performClick();
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(Dialog.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(ann.id), ((UserAccount) chat.getSerializableExtra("user")).getId());

        ((Toolbar) list.findViewById(R.id.dialogListToolBar)).getMenu().performIdentifierAction(R.id.dialogListViewMenuDeleteAllMessages, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list is hidden once the deletion is confirmed; the allMatch that follows would also
        // hold if store.messages were empty.
        Backend.waitUntil("the emptied list", () -> rv.getVisibility() == View.GONE);
        assertTrue(store.messages.stream().allMatch(m -> m.deletedTo == me.id));
    }
}
