/*
 * Tests of a profile's followers and following lists, with ids assigned in the order users are
 * added. The first test seeds twelve followers and checks that the list shows ten, then pages to
 * twelve. It also checks that a follower already followed back shows no follow button, that
 * following another sends one notification, and that tapping a row opens that user's profile. The
 * second checks that the following list shows full names and opens the tapped user's profile.
 */
package com.bravilia.android.profile.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.profile.Lists;
import com.bravilia.android.profile.ProfileViewV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FollowersTest {

    @Rule
    public Backend backend = new Backend();

    private static RecyclerView list(Activity a, int id, int rows) {
        return Lists.rows(a.findViewById(id), rows);
    }

    @Test
    public void followersArePagedAndFollowedBack() {
        Store s = backend.server.store();
        Store.User me = LoggedIn.as(s.addUser("writer", "writer@example.org", "secret123"));
        // The writer gets id 1, so fanN gets id N + 1; the checks below rely on fan2 having id 3.
        for (int i = 1; i <= 12; i++) s.addUser("fan" + i, "fan" + i + "@example.org", "secret123").following.add(me.id);
        me.following.add(2);   // fan1, followed already
        Followers followers = Robolectric.buildActivity(Followers.class,
                new Intent().putExtra("user_id", String.valueOf(me.id))).setup().get();
        // The first page holds ten rows. Reaching row 9, the last of that page, comes before
        // waiting for all twelve rows.
        RecyclerView list = list(followers, R.id.followersBookList, 10);
        Lists.row(list, 9);
        list(followers, R.id.followersBookList, 12);

        View fan1 = Lists.row(list, 0), fan2 = Lists.row(list, 1);
        assertEquals("fan1", ((TextView) fan1.findViewById(R.id.likeListAdapterTvName)).getText().toString());
        assertEquals(View.GONE, fan1.findViewById(R.id.likeListAdapterBtnFollow).getVisibility());
        fan2.findViewById(R.id.likeListAdapterBtnFollow).performClick();
        // Following fan2 is expected to push exactly one notification, addressed to id 3.
        Backend.waitUntil("the push", () -> s.notifications.size() == 1);
        assertTrue(me.following.contains(3));
        assertEquals(3, s.notifications.get(0).toUserId);

        fan2.performClick();
        Intent profile = Backend.nextScreen(followers);
        assertEquals(ProfileViewV2.class.getName(), profile.getComponent().getClassName());
        // The profile receives the user id as a String extra.
        assertEquals("3", profile.getStringExtra("userId"));
    }

    @Test
    public void theFollowedUsersOpenTheirProfiles() {
        Store s = backend.server.store();
        Store.User me = s.addUser("writer", "writer@example.org", "secret123");
        Store.User poet = s.addUser("poet", "poet@example.org", "secret123");
        poet.firstName = "Pia";
        poet.lastName = "Poe";
        s.addUser("blogger", "blogger@example.org", "secret123");
        // The poet has id 2 and the blogger id 3, and the writer's id 1 matches the "1" extra
        // passed on the next lines.
        me.following.add(2);
        me.following.add(3);
        Follow follow = Robolectric.buildActivity(Follow.class, new Intent().putExtra("user_id", "1")).setup().get();
        RecyclerView list = list(follow, R.id.followList, 2);
        // The first and last names are shown joined by a space.
        assertEquals("Pia Poe", ((TextView) Lists.row(list, 0).findViewById(R.id.likeListAdapterTvName)).getText().toString());
        Lists.row(list, 1).performClick();
        assertEquals("3", Backend.nextScreen(follow).getStringExtra("userId"));
    }
}
