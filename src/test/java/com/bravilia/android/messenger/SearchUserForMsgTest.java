/*
 * Tests the messenger's user search. Each character appended to the field runs a search whose
 * results fill the list. A row's button opens a chat and its name opens a profile. The clear
 * button empties the field and hides the list. The store holds the session reader plus ann, bob
 * and dan.
 */
package com.bravilia.android.messenger;

import static com.bravilia.android.messenger.DialogListTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.profile.ProfileViewV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchUserForMsgTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void searchesOnEachKeystrokeAndOpensAChatOrAProfile() {
        Store store = backend.server.store();
        DialogTest.logIn(store);
        Store.User ann = store.addUser("ann", "ann@example.org", "secret123"), bob = store.addUser("bob", "bob@example.org", "secret123");
        store.addUser("dan", "dan@example.org", "secret123");
        ann.firstName = "Ann";
        ann.lastName = "Lee";
        // Bob following ann gives her one follower, shown as "1" on her row.
        bob.following.add(ann.id);

        SearchUserForMsg search = Robolectric.buildActivity(SearchUserForMsg.class).setup().get();
        EditText field = search.findViewById(R.id.searchEt);
        RecyclerView rv = search.findViewById(R.id.searchRv);
        // append adds one character at a time: "a" matches reader, ann and dan, "an" matches ann
        // and dan, and "ann" matches only ann.
        field.append("a");
        Backend.waitUntil("reader, ann and dan", () -> rv.getChildCount() == 3);
        // The first row is the reader, and the start-message button is hidden for oneself.
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.adapterUsersListBtnStartMsg).getVisibility());   // oneself
        field.append("n");
        Backend.waitUntil("ann and dan", () -> rv.getChildCount() == 2);
        field.append("n");
        Backend.waitUntil("ann", () -> rv.getChildCount() == 1);
        View row = rv.getChildAt(0);
        assertEquals("Ann Lee", text(row, R.id.adapterUsersListName));
        assertEquals("1", text(row, R.id.adapterUsersListFollowers));

        // The chat gets ann's id as a string under toUserId, the extra the blocking test in
        // DialogTest also opens it with.
        row.findViewById(R.id.adapterUsersListBtnStartMsg).performClick();
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(Dialog.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(ann.id), chat.getStringExtra("toUserId"));
        row.findViewById(R.id.adapterUsersListName).performClick();
        assertEquals(ProfileViewV2.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // Clearing empties the field and hides the list.
        search.findViewById(R.id.searchBtnClear).performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, rv.getVisibility());
    }
}
