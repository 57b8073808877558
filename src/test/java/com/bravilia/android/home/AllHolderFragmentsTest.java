/*
 * Helpers here turn what list screens show into plain text, and other list tests reuse them. shown
 * walks a view tree and binds every adapter row through HomePageTest.row. shownByFragment groups
 * that text by fragment class for fragments that hold a RecyclerView, and genreTabsShow waits on
 * that map. The test seeds a store and opens AllHolderFragments once for each "type" extra.
 */
package com.bravilia.android.home;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AllHolderFragmentsTest {

    @Rule
    public Backend backend = new Backend();

    /** the texts of every row of the lists under v */
    public static String shown(View v) {
        // Every adapter row is bound and read, including rows never laid out. The recursion then
        // also visits the RecyclerView's own child views, so the text of laid-out rows can appear
        // twice; callers only test with contains.
        StringBuilder sb = new StringBuilder();
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null)
            for (int i = 0; i < ((RecyclerView) v).getAdapter().getItemCount(); i++) sb.append(HomePageTest.row((RecyclerView) v, i));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(shown(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** what each list fragment of the activity shows, by fragment class */
    public static java.util.Map<String, String> shownByFragment(androidx.fragment.app.FragmentActivity a) {
        // The TreeMap is keyed by the simple class name, so two fragments of the same class
        // overwrite each other, and the size counts distinct classes.
        java.util.Map<String, String> m = new java.util.TreeMap<>();
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getView() != null && find(f.getView()) != null) m.put(f.getClass().getSimpleName(), shown(f.getView()));
        return m;
    }

    /** waits until both tabs of a genre screen show the two works and not the other genre's "Other Genre" */
    public static void genreTabsShow(androidx.fragment.app.FragmentActivity genre, String first, String second) {
        Backend.waitUntil("the genre's tabs", () -> {
            java.util.Map<String, String> shown = shownByFragment(genre);
            // Exactly two fragment classes are expected; every tab must show both titles and none
            // may show "Other Genre".
            return shown.size() == 2 && shown.values().stream().allMatch(v -> v.contains(first) && v.contains(second) && !v.contains("Other Genre"));
        });
    }

    /**
     * Depth-first search that returns the first RecyclerView found, or null when there is none.
     */
    static RecyclerView find(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView rv = find(((ViewGroup) v).getChildAt(i));
            if (rv != null) return rv;
        }
        return null;
    }

    @Test
    public void eachTypeListsItsBooks() {
        Store s = backend.server.store();
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456");
        for (String title : new String[]{"First Book", "Second Book"}) {
            // The two works share genre 4, editors' choice, complete status and a reading time of
            // 3, so each list type has them to show.
            Store.Work w = s.publish(s.addWork("book", ann.id, title));
            w.editorsChoice = true;
            w.statusBook = "complete";
            w.readMinutes = 3;
            w.genres = ";4;";
        }
        // Old Book carries genre 3 and a 2018 publish date, so the best_books_2018 list has an
        // entry.
        Store.Work old = s.publish(s.addWork("book", ann.id, "Old Book"));
        old.genres = ";3;";
        old.datePublish = java.sql.Timestamp.valueOf("2018-05-01 10:00:00").getTime();
        for (String type : new String[]{"top_reading_books", "books_editors_choice", "best_books_year", "ended_books", "updated_books", "best_books_2018"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllHolderFragments.class).putExtra("type", type);
            AllHolderFragments all = Robolectric.buildActivity(AllHolderFragments.class, intent).setup().get();
            View root = all.findViewById(R.id.allHolderFragment);
            // the 2018 list shows covers and genres only
            String want = type.equals("best_books_2018") ? all.getString(R.string.book_genre_3) : "Second Book";
            Backend.waitUntil(type, () -> shown(root).contains(want));
            // For every other type, First Book must appear alongside Second Book.
            assertTrue(type + ": " + shown(root), type.equals("best_books_2018") || shown(root).contains("First Book"));
        }
    }
}
