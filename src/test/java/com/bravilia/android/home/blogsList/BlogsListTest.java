/*
 * Checks the blogs list for a logged-in reader in three steps. With no followed authors an empty
 * block shows and its button opens the users list. After the reader follows bob, a fresh list
 * shows the posts in five fragment classes. Finally the genre screen shows only posts of the
 * requested genre.
 */
package com.bravilia.android.home.blogsList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.AllHolderFragmentsTest;
import com.bravilia.android.home.HomePageTest;
import com.bravilia.android.home.authorsList.UsersListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class BlogsListTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void eachTabAndGenreListsThePostsAndSubscriptionsMayBeEmpty() {
        Store s = backend.server.store();
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456"), bob = s.addUser("bob", "bob@example.org", "pw123456");
        for (Store.User u : new Store.User[]{ann, bob})
            for (String title : new String[]{"Post A" + u.id, "Post B" + u.id}) {
                Store.Work w = s.publish(s.addWork("blog", u.id, title));
                w.genres = ";3;";
                w.text = "Dear diary";
                w.editorsChoice = true;
            }
        Store.User reader = s.addUser("reader", "reader@example.org", "secret123");
        HomePageTest.logIn(reader, reader.id2);
        BlogsList empty = Robolectric.buildActivity(BlogsList.class).setup().get();
        // whenEmpty is looked up by id and may not exist yet, so the wait checks for null first.
        Backend.waitUntil("the empty subscriptions", () -> empty.findViewById(R.id.whenEmpty) != null
                && empty.findViewById(R.id.whenEmpty).getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.findAuthors).performClick();
        assertEquals(UsersListActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        // Following is changed in the store, then a new BlogsList is built so that it loads again.
        reader.following.add(bob.id);
        BlogsList shownList = Robolectric.buildActivity(BlogsList.class).setup().get();
        Backend.waitUntil("the tabs", () -> {
            Map<String, String> shown = AllHolderFragmentsTest.shownByFragment(shownList);
            // BlogTypeListFragment is not checked; every other fragment must show Post B2, and
            // Post A1 must appear in exactly those fragments other than BlogsListFragment4.
            return shown.size() == 5 && shown.entrySet().stream().allMatch(e -> e.getKey().equals("BlogTypeListFragment")
                    || e.getValue().contains("Post B2") && (e.getKey().equals("BlogsListFragment4") != e.getValue().contains("Post A1")));
        });

        // a genre's posts only
        s.publish(s.addWork("blog", bob.id, "Other Genre")).genres = ";4;";
        // The genre extra "3" matches the ";3;" posts, while "Other Genre" has genre 4 and must
        // not appear in either tab.
        BlogsListGenre genre = Robolectric.buildActivity(BlogsListGenre.class, new Intent().putExtra("genre", "3")).setup().get();
        AllHolderFragmentsTest.genreTabsShow(genre, "Post A1", "Post B2");
    }
}
