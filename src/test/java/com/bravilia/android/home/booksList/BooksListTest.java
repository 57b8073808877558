/*
 * Seeds two books each for a pro author and a regular one, then opens the books list at its
 * books_new tab. Each list fragment must show a book from each author. The genre screen must then
 * show only books of the requested genre.
 */
package com.bravilia.android.home.booksList;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravilia.android.Backend;
import com.bravilia.android.home.AllHolderFragmentsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class BooksListTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void eachTabListsTheBooks() {
        Store s = backend.server.store();
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456"), bob = s.addUser("bob", "bob@example.org", "pw123456");
        s.setPro(ann.id);
        int n = 0;
        for (Store.User u : new Store.User[]{ann, bob})
            for (String title : new String[]{"Book A" + u.id, "Book B" + u.id}) {
                Store.Work w = s.publish(s.addWork("book", u.id, title));
                w.genres = ";3;";
                w.editorsChoice = true;
                // View counts rise from 0 to 3 in creation order, so no two books have the same
                // value.
                w.views = n++;
            }
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("languages_content", "en").commit();
        // startTabTitleSlug chooses the tab the list opens on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BooksList.class).putExtra("startTabTitleSlug", "books_new");
        BooksList list = Robolectric.buildActivity(BooksList.class, intent).setup().get();
        Backend.waitUntil("the tabs", () -> {
            Map<String, String> shown = AllHolderFragmentsTest.shownByFragment(list);
            // Four fragment classes are expected; BookTypeFragment's content is not checked.
            return shown.size() == 4 && shown.entrySet().stream().allMatch(e -> e.getKey().equals("BookTypeFragment")
                    || e.getValue().contains("Book A1") && e.getValue().contains("Book B2"));
        });

        // a genre's books only
        s.publish(s.addWork("book", bob.id, "Other Genre")).genres = ";4;";
        intent = new Intent(RuntimeEnvironment.getApplication(), BooksListGenre.class).putExtra("genre", "3");
        BooksListGenre genre = Robolectric.buildActivity(BooksListGenre.class, intent).setup().get();
        AllHolderFragmentsTest.genreTabsShow(genre, "Book A1", "Book B2");
    }
}
