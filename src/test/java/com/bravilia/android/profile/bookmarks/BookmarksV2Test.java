/*
 * Tests of the bookmarks screen, which shows the logged-in reader's bookmarked books, poems and
 * blogs in three lists, and an empty state when there are none.
 */
package com.bravilia.android.profile.bookmarks;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.profile.Lists;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarksV2Test {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void showsTheBookmarkedBlogsBooksAndPoems() {
        Store s = backend.server.store();
        Store.User writer = s.addUser("writer", "writer@example.org", "secret123");
        Store.User me = LoggedIn.as(s.addUser("reader", "reader@example.org", "secret123"));
        // For each kind, three works are published and only the first two are bookmarked by the
        // reader. Each list should therefore show two rows, with the third work left out.
        for (String kind : new String[]{"book", "poem", "blog"})
            for (int i = 1; i <= 3; i++) {
                Store.Work w = s.publish(s.addWork(kind, writer.id, kind + " " + i));
                if (i < 3) w.bookmarks.add(me.id);
            }
        BookmarksV2 screen = Robolectric.buildActivity(BookmarksV2.class).setup().get();
        Lists.rows(screen.blogsFragment.recyclerView, 2);
        Lists.rows(screen.poemsFragment.recyclerView, 2);
        // Row 1 is expected to be "book 1", so "book 2" comes first in the list.
        View book = Lists.row(Lists.rows(screen.booksFragment.recyclerView, 2), 1);
        assertEquals("book 1", ((TextView) book.findViewById(R.id.profileViewTvBooksListName)).getText().toString());
        // The empty state stays hidden once any bookmark exists.
        assertEquals(View.GONE, screen.findViewById(R.id.bookmarksRlEmpty).getVisibility());
    }

    @Test
    public void showsTheEmptyStateWithoutBookmarks() {
        Store s = backend.server.store();
        // A published book that nobody has bookmarked, so the reader's bookmark lists stay empty.
        s.publish(s.addWork("book", s.addUser("writer", "writer@example.org", "secret123").id, "book 1"));
        LoggedIn.as(s.addUser("reader", "reader@example.org", "secret123"));
        BookmarksV2 screen = Robolectric.buildActivity(BookmarksV2.class).setup().get();
        Backend.waitUntil("the empty state", () -> screen.findViewById(R.id.bookmarksRlEmpty).getVisibility() == View.VISIBLE);
    }
}
