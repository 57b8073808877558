/*
 * Robolectric test of the search screen. It seeds two authors with published books, poems and
 * blogs and starts search on the users tab with a partial name. It then switches to each content
 * tab, types a query and checks the results list. The helpers find a tab's list by fragment class
 * name and collect only the texts actually visible in the window, so rows that are bound but
 * off-screen do not count.
 */
package com.bravilia.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.AllHolderFragmentsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import unnamed.PromoListStateViewModel;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public Backend backend = new Backend();

    /** the texts that the tab's results list shows on screen: shown, laid out and inside the window */
    static String results(SearchActivity search, String tab) {
        return onScreen(list(search, tab));
    }

    /**
     * Finds the tab's fragment by its simple class name and returns its view with id rv. An
     * unknown name fails the test with that name as the message.
     */
    static View list(SearchActivity search, String tab) {
        for (Fragment f : search.getSupportFragmentManager().getFragments())
            if (f.getClass().getSimpleName().equals(tab)) return f.getView().findViewById(R.id.rv);
        throw new AssertionError(tab);
    }

    /**
     * Walks the view tree depth first and appends, each followed by '|', the text of every
     * TextView that is shown and has a visible part in the window. A list showing only "drake"
     * gives "drake|".
     */
    private static String onScreen(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())) sb.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(onScreen(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void aHandedInSearchAndEachTabShowTheirResults() {
        Store s = backend.server.store();
        Store.User drake = s.addUser("drake", "drake@example.org", "pw123456"), ann = s.addUser("ann", "ann@example.org", "pw123456");
        for (String kind : new String[]{"book", "poem", "blog"})
            for (String title : new String[]{"Dragon " + kind + " one", "Dragon " + kind + " two", "Garden " + kind}) {
                // Titles starting with "Dragon" go to drake and the rest to ann. Each kind thus
                // gets two Dragon works by drake and one Garden work by ann.
                Store.Work w = s.publish(s.addWork(kind, title.startsWith("Dragon") ? drake.id : ann.id, title));
                // Every work gets the same genre string.
                w.genres = ";3;";
            }
        // as the drawer's quick search starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("startTabTitleSlug", "users").putExtra("search", "drak");
        // The screen opens on the users tab with "drak" already in the search box.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // "drak" finds drake, and ann must not appear.
        Backend.waitUntil("the user found", () -> results(search, "SearchPreviewFragment").startsWith("drake|"));
        assertTrue(!results(search, "SearchPreviewFragment").contains("ann"));
        // Row 0 is left empty for the users tab and is skipped. Each other row gives the tab's
        // fragment class and the kind of its works.
        String[][] tabs = {{}, {"PromoListFragment", "book"}, {"PromoCategoryFragment", "poem"}, {"PromoFragment", "blog"}};
        for (int tab = 1; tab < 4; tab++) {
            String[] t = tabs[tab];
            ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
            ((EditText) search.findViewById(R.id.searchEt)).setText("dragon");
            // Waits until the second Dragon row is visible, then reads the rows with
            // AllHolderFragmentsTest.shown. It checks that the first row is there and that no
            // Garden work matched "dragon".
            Backend.waitUntil(t[0], () -> results(search, t[0]).contains("Dragon " + t[1] + " two"));
            String rows = AllHolderFragmentsTest.shown(list(search, t[0]));
            assertTrue(rows, rows.contains("Dragon " + t[1] + " one") && !rows.contains("Garden"));
        }
        // a word that finds nothing shows no rows
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        ((EditText) search.findViewById(R.id.searchEt)).setText("zzz");
        // The activity-scoped view model tells when the books tab has finished loading with an
        // empty answer, so the list is not read while a load is still running.
        PromoListStateViewModel books = ViewModelProviders.of(search).get(PromoListStateViewModel.class);
        Backend.waitUntil("the empty answer", () -> books.empty.get() && !books.loading.get());
        assertEquals("", results(search, "PromoListFragment"));
    }
}
