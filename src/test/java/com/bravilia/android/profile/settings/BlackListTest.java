/*
 * Seeds a signed-in reader who has blocked two users, opens BlackList and compares its ListView
 * with the store's blocked set as that set changes. Clicking a row opens ProfileViewV2 for that
 * user, and its unblock menu item edits the set on the server. The list reloads only on resume,
 * which the test drives through its ActivityController with pause().resume(). The shown helper
 * waits for the progress bar to disappear before it joins the adapter items.
 */
package com.bravilia.android.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.profile.ProfileViewV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void listsTheBlockedUsersAndDropsThoseUnblockedOnTheirProfile() {
        Store.User u = SignedIn.as(backend, "reader");
        u.emailVerifiedAt = backend.server.store().now();   // the profile checks the viewer's own account too
        Store.User bob = backend.server.store().addUser("bob", "bob@example.org", "secret123");
        bob.firstName = "Bob";
        bob.lastName = "Stone";
        Store.User carol = backend.server.store().addUser("carol", "carol@example.org", "secret123");
        u.blocked.add(bob.id);
        u.blocked.add(carol.id);
        ActivityController<BlackList> controller = Robolectric.buildActivity(BlackList.class).setup();
        BlackList screen = controller.get();
        // Bob has a first and last name and is listed as "Bob Stone"; carol has neither and is
        // listed by her username.
        assertEquals("Bob Stone, carol", shown(screen));

        shadowOf((ListView) screen.findViewById(R.id.blackListLv)).performItemClick(0);
        Intent toProfile = shadowOf(screen).getNextStartedActivity();
        // The profile intent carries the blocked user's id as the String extra "userId"; joining
        // the class name and the id checks both at once.
        assertEquals(ProfileViewV2.class.getName() + " " + bob.id, toProfile.getComponent().getClassName() + " " + toProfile.getStringExtra("userId"));
        ProfileViewV2 profile = Robolectric.buildActivity(ProfileViewV2.class, toProfile).setup().get();
        Menu menu = ((Toolbar) profile.findViewById(R.id.profileViewToolBar)).getMenu();
        // The unblock item becomes visible only once the profile has loaded.
        Backend.waitUntil("the profile's menu", () -> menu.findItem(R.id.profileViewMenuUnBlock).isVisible());
        menu.performIdentifierAction(R.id.profileViewMenuUnBlock, 0);
        // Unblocking moves on to HomePage and removes bob from the reader's blocked set on the
        // server.
        assertEquals(HomePage.class.getName(), Backend.nextScreen(profile).getComponent().getClassName());
        assertEquals(Set.of(carol.id), u.blocked);
        // The store change shows in the list only after a pause and resume, because that is when
        // the list reloads.
        controller.pause().resume();
        assertEquals("carol", shown(screen));
        // Editing the store directly, with no screen involved, and then resuming gives the empty
        // state and its message.
        u.blocked.remove(carol.id);
        controller.pause().resume();
        assertEquals("", shown(screen));
        assertEquals(screen.getString(R.string.blackListEmpty), ((TextView) screen.findViewById(R.id.blackListTvEmpty)).getText().toString());
    }

    /** the names in the list, once loaded */
    private static String shown(BlackList screen) {
        Backend.waitUntil("the black list", () -> screen.findViewById(R.id.blackListProgressBar).getVisibility() == View.GONE);
        ListView list = screen.findViewById(R.id.blackListLv);
        StringBuilder names = new StringBuilder();
        // Items are joined with ", " between them, so zero items give "" and one item gives just
        // that name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.append(i > 0 ? ", " : "").append(list.getAdapter().getItem(i));
        return names.toString();
    }
}
