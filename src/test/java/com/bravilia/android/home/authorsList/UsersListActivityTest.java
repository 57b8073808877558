/*
 * Seeds two authors for each work type, each with one published work, and checks that the users
 * list shows them in three fragments by class. Writers must show the book authors, poets the poem
 * authors, and bloggers the blog authors.
 */
package com.bravilia.android.home.authorsList;

import com.bravilia.android.Backend;
import com.bravilia.android.home.AllHolderFragmentsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class UsersListActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void writersPoetsAndBloggers() {
        Store s = backend.server.store();
        String[][] authors = {{"wanda", "book"}, {"walt", "book"}, {"paula", "poem"}, {"pete", "poem"}, {"bella", "blog"}, {"boris", "blog"}};
        for (String[] a : authors)
            s.publish(s.addWork(a[1], s.addUser(a[0], a[0] + "@example.org", "pw123456").id, "Work of " + a[0]));
        UsersListActivity list = Robolectric.buildActivity(UsersListActivity.class).setup().get();
        Backend.waitUntil("the tabs", () -> {
            Map<String, String> shown = AllHolderFragmentsTest.shownByFragment(list);
            // The pattern accepts wanda and walt in either order; the poets tab must also leave
            // out the book author wanda.
            return shown.size() == 3 && shown.getOrDefault("WritersFragment", "").matches(".*wanda.*walt.*|.*walt.*wanda.*")
                    && shown.get("PoetsFragment").contains("paula") && shown.get("PoetsFragment").contains("pete") && !shown.get("PoetsFragment").contains("wanda")
                    && shown.get("BloggersFragment").contains("bella") && shown.get("BloggersFragment").contains("boris");
        });
    }
}
