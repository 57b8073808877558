/*
 * Opens the books, poems and blogs lists as a logged-in reader, finds the row showing a title in a
 * named fragment and presses its bookmark or like button. The wait then lasts until the store's
 * matching set records the reader's id. rowOf binds the row off-screen through the HomePageTest
 * helpers, so clicks go to a freshly bound view rather than a laid-out one. clickAndWait ties each
 * click to the change expected in one store set.
 */
package com.bravilia.android.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.blogsList.BlogsList;
import com.bravilia.android.home.booksList.BooksList;
import com.bravilia.android.home.poemsList.PoemsList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import backend.Store;

/** like and bookmark from the rows of the shared list adapters */
@RunWith(RobolectricTestRunner.class)
public class ListRowActionsTest {

    @Rule
    public Backend backend = new Backend();

    /** the row of the fragment's list that shows the title */
    static View rowOf(FragmentActivity a, String fragment, String title) {
        // A one-element array lets the lambda hand the found row out; the wait retries until some
        // row of the named fragment's list contains the title.
        View[] row = new View[1];
        Backend.waitUntil(title, () -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // A fragment without a view or with another simple class name gives a null list
                // and is skipped.
                RecyclerView rv = f.getView() == null || !f.getClass().getSimpleName().equals(fragment) ? null : AllHolderFragmentsTest.find(f.getView());
                for (int i = 0; rv != null && rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++)
                    if (HomePageTest.row(rv, i).contains(title)) row[0] = HomePageTest.bound(rv, i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    static void clickAndWait(View row, int id, Set<Integer> set, int user, boolean present) {
        row.findViewById(id).performClick();
        // present false waits until the user is removed, as after the second like click.
        Backend.waitUntil("the server's answer", () -> set.contains(user) == present);
    }

    @Test
    public void likeAndBookmarkFromBookPoemAndBlogRows() {
        Store s = backend.server.store();
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456"), reader = s.addUser("reader", "reader@example.org", "secret123");
        // After the loop these hold the "Two" works, the ones whose rows are looked up below.
        Store.Work book = null, poem = null, blog = null;
        for (String n : new String[]{"One", "Two"}) {
            book = s.publish(s.addWork("book", ann.id, "Book " + n));
            poem = s.publish(s.addWork("poem", ann.id, "Poem " + n));
            blog = s.publish(s.addWork("blog", ann.id, "Post " + n));
            book.genres = poem.genres = blog.genres = ";3;";
            blog.editorsChoice = true;
        }
        HomePageTest.logIn(reader, reader.id2);

        BooksList books = Robolectric.buildActivity(BooksList.class).setup().get();
        View row = rowOf(books, "BooksListFragment2", "Book Two");
        clickAndWait(row, R.id.profileViewIvBooksListBookmark, book.bookmarks, reader.id, true);

        // The poems list is started with a startTab extra of 2 before its PoemsListFragment2 is
        // searched.
        PoemsList poems = Robolectric.buildActivity(PoemsList.class, new Intent(RuntimeEnvironment.getApplication(), PoemsList.class).putExtra("startTab", 2)).setup().get();
        row = rowOf(poems, "PoemsListFragment2", "Poem Two");
        clickAndWait(row, R.id.adapterPoemsListIvBooksListBookmark, poem.bookmarks, reader.id, true);

        BlogsList blogs = Robolectric.buildActivity(BlogsList.class).setup().get();
        row = rowOf(blogs, "BlogsListFragment", "Post Two");
        clickAndWait(row, R.id.blogsListAdapterIvLike, blog.likes, reader.id, true);
        // The counter in the same bound view reads "1" after the like, so the adapter updates the
        // row it bound.
        assertEquals("1", ((android.widget.TextView) row.findViewById(R.id.blogsListAdapterTvLike)).getText().toString());
        clickAndWait(row, R.id.blogsListAdapterBtnBookmark, blog.bookmarks, reader.id, true);
        // A second like on the same row must take the reader's like away again.
        clickAndWait(row, R.id.blogsListAdapterIvLike, blog.likes, reader.id, false);
    }
}
