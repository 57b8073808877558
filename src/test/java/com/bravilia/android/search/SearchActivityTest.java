package com.bravilia.android.search;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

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

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public Backend backend = new Backend();

    static int found(SearchActivity search) {
        for (androidx.fragment.app.Fragment f : search.getSupportFragmentManager().getFragments()) {
            androidx.recyclerview.widget.RecyclerView rv = f instanceof com.bravilia.android.search.ui.SearchPreviewFragment ? f.getView().findViewById(R.id.rv) : null;
            if (rv != null && rv.getAdapter() != null) return rv.getAdapter().getItemCount();
        }
        return -1;
    }

    @Test
    public void eachTabFindsByTheWords() {
        Store s = backend.server.store();
        Store.User drake = s.addUser("drake", "drake@example.org", "pw123456"), ann = s.addUser("ann", "ann@example.org", "pw123456");
        for (String kind : new String[]{"book", "poem", "blog"})
            for (String title : new String[]{"Dragon " + kind + " one", "Dragon " + kind + " two", "Garden " + kind}) {
                Store.Work w = s.publish(s.addWork(kind, title.startsWith("Dragon") ? drake.id : ann.id, title));
                w.genres = ";3;";
            }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("startTabTitleSlug", "books").putExtra("search", "dragon");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // users: writers, poets and bloggers first, then the one found
        String[][] tabs = {{"SearchPreviewFragment", "drake|ann|drake|ann|drake|ann|"}, {"PromoListFragment", "Dragon book two"}, {"PromoCategoryFragment", "Dragon poem two"}, {"PromoFragment", "Dragon blog two"}};
        for (int tab : new int[]{1, 0, 2, 3}) {
            ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(tab);
            ((EditText) search.findViewById(R.id.searchEt)).setText(tab == 0 ? "drak" : "dragon");
            Backend.waitUntil(tabs[tab][0], () -> AllHolderFragmentsTest.shownByFragment(search).getOrDefault(tabs[tab][0], "").contains(tabs[tab][1]));
            if (tab == 0) Backend.waitUntil("the user found", () -> found(search) == 1);
            String shown = AllHolderFragmentsTest.shownByFragment(search).get(tabs[tab][0]);
            assertTrue(shown, !shown.contains("Garden"));
        }
    }
}
