/*
 * Tests the one-to-one chat screen Dialog against the local backend and its socket.io server at
 * backend.server.url(). The static helpers are shared with other tests. logIn seeds a reader with
 * a verified email and makes them the app's session. open builds the chat the way the conversation
 * list does. partner joins a second socket to the chat's room and records each get_msg, typing,
 * edit_msg and delete_msg it receives. Each test keeps its ActivityController in a field so
 * closeTheChat can take the chat down afterwards. One test runs a live conversation: paging,
 * typing status, sending, read mark, copy, edit and delete. The other covers blocking from the
 * chat and from the profile, and a blocked sender being refused.
 */
package com.bravilia.android.messenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.services.MyFirebaseMessagingServiceTest;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.profile.ProfileViewV2;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    @Rule
    public Backend backend = new Backend();
    /**
     * Assigned by each test; closeTheChat throws NullPointerException if a test ends before
     * setting it.
     */
    private ActivityController<Dialog> controller;

    /** a chat left open would rejoin its room on the next test's server */
    @After
    public void closeTheChat() {
        // Runs the activity through pause, stop and destroy in that order, as leaving the screen
        // would.
        controller.pause().stop().destroy();
    }

    /** the session the app keeps after logging in, of a reader whose email is verified (screens that check the session let them stay) */
    public static Store.User logIn(Store store) {
        Store.User u = store.addUser("reader", "reader@example.org", "secret123");
        u.emailVerifiedAt = store.now();
        // The returned user is the one the app is logged in as; callers use it as "me".
        return LoggedIn.as(u);
    }

    /** the chat with a user, opened as the conversation list opens it */
    public static ActivityController<Dialog> open(Store.User partner) {
        // The "user" extra is a UserAccount with the partner's id as a string, the username in two
        // fields and an empty last field.
        return Robolectric.buildActivity(Dialog.class, new Intent(RuntimeEnvironment.getApplication(), Dialog.class)
                .putExtra("user", new UserAccount(String.valueOf(partner.id), partner.username, partner.username, ""))).setup();
    }

    /** the partner's side: a socket in the chat's room that keeps what it is sent */
    static Socket partner(Backend backend, String room, List<String> got) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives this socket its own connection, not one shared with the app's socket to
        // the same URL.
        options.forceNew = true;
        Socket s = IO.socket(backend.server.url(), options);
        for (String event : new String[]{"get_msg", "typing", "edit_msg", "delete_msg"})
            s.on(event, a -> got.add(event + (a.length > 0 ? " " + a[0] : "")));
        // Listeners are registered before connecting so no early event is missed; the room is
        // joined on every connect.
        s.on(Socket.EVENT_CONNECT, a -> s.emit("join", room));
        return s.connect();
    }

    /**
     * Scrolling alone does not bind the holder; idling the main looper runs the layout, and
     * without it findViewHolderForAdapterPosition returns null and the call throws.
     */
    private static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A row has either a from-me or a to-me text view; the helper reads whichever one exists.
     */
    private static String shown(RecyclerView rv, int position) {
        View v = row(rv, position);
        TextView mine = v.findViewById(R.id.messengerDialogFromMeTvText);
        return (mine != null ? mine : (TextView) v.findViewById(R.id.messengerDialogToMeTvText)).getText().toString();
    }

    /** taps a message and picks an option of its menu */
    private static void pick(RecyclerView rv, int position, int option) {
        // Taps the from-me text, so only my own messages can be picked; as the test uses it,
        // option 0 copies, 1 edits and 2 deletes.
        row(rv, position).findViewById(R.id.messengerDialogFromMeTvText).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
    }

    @Test
    public void chatsLiveWithAnotherUser() throws Exception {
        Store store = backend.server.store();
        Store.User me = logIn(store), ann = store.addUser("ann", "ann@example.org", "secret123");
        ann.firstName = "Ann";
        ann.lastName = "Lee";
        // 21 messages alternate between the two users: odd i goes from ann to me and even i from
        // me to ann, so "m21", from ann, is the newest.
        for (int i = 1; i <= 21; i++) store.addMessage(i % 2 == 0 ? me.id : ann.id, i % 2 == 0 ? ann.id : me.id, "m" + i);
        // Gives ShadowMediaPlayer media info for any source, so the chat's sounds can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());   // the chat's sounds
        controller = open(ann);
        Dialog chat = controller.get();
        RecyclerView rv = chat.findViewById(R.id.messengerDialogRvMessages);
        TextView name = chat.findViewById(R.id.messengerDialogTvUserName), status = chat.findViewById(R.id.messengerDialogTvUserStatus);
        Backend.waitUntil("a page of history and the partner", () -> rv.getAdapter() != null && name.getText().toString().equals("Ann Lee"));
        // The first page holds 20 of the 21 messages, newest first, so position 0 is "m21".
        assertEquals(20, rv.getAdapter().getItemCount());
        assertEquals("m21", shown(rv, 0));
        // Reaching the page's last row, position 19, loads the next page, which adds only "m1" at
        // position 20.
        row(rv, 19);
        Backend.waitUntil("the next page", () -> rv.getAdapter().getItemCount() == 21);
        assertEquals("m1", shown(rv, 20));

        List<String> got = new CopyOnWriteArrayList<>();
        // The room is my id, a semicolon, then ann's id; the partner socket joins it.
        String room = me.id + ";" + ann.id;
        Socket partner = partner(backend, room, got);
        String online = chat.getString(R.string.messengerOnline);
        // The partner's join is what turns the status to online.
        Backend.waitUntil("the partner online", () -> status.getText().toString().equals(online));
        partner.emit("typing", room);
        Backend.waitUntil("the partner typing", () -> status.getText().toString().equals(chat.getString(R.string.messengerWrite)));
        partner.emit("stop_typing", room);
        Backend.waitUntil("the partner done typing", () -> status.getText().toString().equals(online));
        // The message is stored first; send_msg carries only the room, so the text the chat shows
        // comes from the store.
        Store.Message hers = store.addMessage(ann.id, me.id, "live hello");
        partner.emit("send_msg", room);
        Backend.waitUntil("her message, live", () -> rv.getAdapter().getItemCount() == 22);
        assertEquals("live hello", shown(rv, 0));

        EditText input = chat.findViewById(R.id.messengerDialogEtAddMsg);
        input.setText("my answer");
        chat.findViewById(R.id.messengerDialogBtnAddMsg).performClick();
        // 23 items: the 21 from history, hers, and mine; the partner must also have received
        // get_msg.
        Backend.waitUntil("my message sent", () -> rv.getAdapter().getItemCount() == 23 && got.contains("get_msg"));
        // The newest message in the store is the one just sent.
        Store.Message mine = store.messages.get(store.messages.size() - 1);
        assertEquals("my answer " + ann.id, mine.content + " " + mine.to);
        // Setting the input text sends typing before the message itself, so typing is the
        // partner's first event.
        assertEquals("typing", got.get(0));
        // The server keeps the push request it was asked to send; the last check of the test
        // delivers it.
        assertEquals(String.valueOf(ann.id), store.pushes.get(0).get("to_user_id"));
        assertEquals("my answer", store.pushes.get(0).get("message_content"));
        // The read mark is hidden until the partner sends i_read.
        View readMark = row(rv, 0).findViewById(R.id.messengerDialogFromMeIvRead);
        assertEquals(View.GONE, readMark.getVisibility());
        partner.emit("i_read", room);
        Backend.waitUntil("the read mark", () -> readMark.getVisibility() == View.VISIBLE);

        pick(rv, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("my answer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Option 1 puts my text back into the input, and the next send edits that message instead
        // of adding one.
        pick(rv, 0, 1);
        assertEquals("my answer", input.getText().toString());
        input.setText("my answer, edited");
        chat.findViewById(R.id.messengerDialogBtnAddMsg).performClick();
        // The partner is told which message changed as a JSON object with msg_id as a string.
        Backend.waitUntil("the edit passed on", () -> got.contains("edit_msg {\"msg_id\":\"" + mine.id + "\"}"));
        assertEquals("my answer, edited", mine.content);
        assertEquals("my answer, edited", shown(rv, 0));
        // Option 2 asks for confirmation; after deletion, row 0 is her message again.
        pick(rv, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the deletion passed on", () -> got.contains("delete_msg {\"msg_id\":\"" + mine.id + "\"}"));
        assertEquals(false, store.messages.contains(mine));
        assertEquals("live hello", shown(rv, 0));

        // The store is edited first; edit_msg carries only her message id, and the chat shows the
        // stored text.
        hers.content = "live hello!";
        partner.emit("edit_msg", room, String.valueOf(hers.id));
        Backend.waitUntil("her edit, live", () -> shown(rv, 0).equals("live hello!"));
        store.messages.remove(hers);
        partner.emit("delete_msg", room, String.valueOf(hers.id));
        // 23 items, less mine and hers, leaves 21.
        Backend.waitUntil("her deletion, live", () -> rv.getAdapter().getItemCount() == 21);
        // Leaving the room turns the partner's status to offline.
        partner.emit("disconnect_from_room", room);
        Backend.waitUntil("the partner gone", () -> status.getText().toString().equals(chat.getString(R.string.messengerOffline)));
        partner.close();

        // ann's phone gets the push the server was asked to send
        LoggedIn.as(ann);
        // Once ann is the session, the stored push becomes a notification whose text is the
        // sender's username, a colon and the content.
        assertEquals("reader: my answer", MyFirebaseMessagingServiceTest.text(MyFirebaseMessagingServiceTest.delivered(store.pushes.get(0)).getNotification(me.id)));
    }

    @Test
    public void blocksFromTheChatAndTheProfileAndTheBlockedCannotWrite() {
        Store store = backend.server.store();
        Store.User me = logIn(store), ann = store.addUser("ann", "ann@example.org", "secret123");
        // Opened with only a toUserId extra, so the block item shows only once the partner has
        // been loaded.
        controller = Robolectric.buildActivity(Dialog.class, new Intent(RuntimeEnvironment.getApplication(), Dialog.class)
                .putExtra("toUserId", String.valueOf(ann.id))).setup();   // as the user search opens it
        Dialog chat = controller.get();
        Menu menu = ((Toolbar) chat.findViewById(R.id.messengerDialogToolBar)).getMenu();
        Backend.waitUntil("the partner", () -> menu.findItem(R.id.dialogViewMenuBlock).isVisible());
        menu.performIdentifierAction(R.id.dialogViewMenuBlock, 0);
        Backend.waitUntil("blocked", () -> menu.findItem(R.id.dialogViewMenuUnBlock).isVisible());
        // Blocking adds ann's id to my blocked set, and unblocking empties it.
        assertEquals(Set.of(ann.id), me.blocked);
        menu.performIdentifierAction(R.id.dialogViewMenuUnBlock, 0);
        Backend.waitUntil("unblocked", () -> menu.findItem(R.id.dialogViewMenuBlock).isVisible());
        assertEquals(Set.of(), me.blocked);

        // Ann blocks me straight in the store, so my next send must be refused with the blockMe
        // toast.
        ann.blocked.add(me.id);
        ((EditText) chat.findViewById(R.id.messengerDialogEtAddMsg)).setText("hello?");
        chat.findViewById(R.id.messengerDialogBtnAddMsg).performClick();
        Backend.waitUntil("the refusal", () -> chat.getString(R.string.blockMe).equals(ShadowToast.getTextOfLatestToast()));
        // This test seeded no messages, so an empty list proves the refused one was not stored.
        assertEquals(List.of(), store.messages);

        chat.findViewById(R.id.messengerDialogRLToolbarUser).performClick();
        // The intent the chat started is used to build the profile activity.
        ProfileViewV2 profile = Robolectric.buildActivity(ProfileViewV2.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        Menu profileMenu = ((Toolbar) profile.findViewById(R.id.profileViewToolBar)).getMenu();
        Backend.waitUntil("the profile's menu", () -> profileMenu.findItem(R.id.profileViewMenuBlock).isVisible());
        profileMenu.performIdentifierAction(R.id.profileViewMenuBlock, 0);
        // Confirming in the block dialog sends the profile to HomePage and blocks ann again.
        ShadowDialog.getLatestDialog().findViewById(R.id.blockDialogBtnBlock).performClick();
        assertEquals(HomePage.class.getName(), Backend.nextScreen(profile).getComponent().getClassName());
        assertEquals(Set.of(ann.id), me.blocked);
    }
}
