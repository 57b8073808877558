/*
 * Robolectric tests for the poems list screens, run against the local store that the Backend rule
 * serves. Each test seeds users and published poems in the store and opens PoemsList or
 * PoemsListGenre with an Intent extra that picks the starting tab or genre. It then polls with
 * Backend.waitUntil until the fragments show the expected titles. The first test checks the tabs
 * and one genre. The second checks that a tab's poems come back after the pager drops and rebuilds
 * its view. The third checks that tapping the single popular poem opens a screen carrying that
 * poem's id.
 */
package com.bravilia.android.home.poemsList;

import android.content.Intent;

import com.bravilia.android.Backend;
import com.bravilia.android.home.AllHolderFragmentsTest;
import com.bravilia.android.home.HomePageTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class PoemsListTest {

    /**
     * JUnit makes a new test instance, and so a new Backend, for each test method;
     * backend.server.store() holds the data the app's requests are answered from.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void eachTabAndGenreListsThePoems() {
        Store s = backend.server.store();
        // Two authors; the titles below carry their ids, and the first user added to the store has
        // id 1 (see store.user(1) in PasswordRecoveryTest).
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456"), bob = s.addUser("bob", "bob@example.org", "pw123456");
        s.setPro(ann.id);
        for (Store.User u : new Store.User[]{ann, bob})
            for (String title : new String[]{"Poem A" + u.id, "Poem B" + u.id}) {
                Store.Work w = s.publish(s.addWork("poem", u.id, title));
                // Genre ids sit between semicolons; all four poems go into genre 3, while the
                // later "Other Genre" poem goes into genre 4, which the genre screen must leave
                // out.
                w.genres = ";3;";
                w.text = "Roses are red";
                // Set on all four poems, so the editors' choice flag is never what keeps one of
                // them off a tab.
                w.editorsChoice = true;
            }
        // The list is read by a third user, reader, who wrote none of the poems.
        HomePageTest.logIn(s.addUser("reader", "reader@example.org", "secret123"), "x");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoemsList.class).putExtra("startTab", 2);
        PoemsList list = Robolectric.buildActivity(PoemsList.class, intent).setup().get();
        // Polls until exactly four fragments are shown; shownByFragment maps a fragment's name to
        // the text it shows.
        Backend.waitUntil("the tabs", () -> {
            Map<String, String> shown = AllHolderFragmentsTest.shownByFragment(list);
            // BooksListFragment is exempt; every other shown fragment must list a poem from each
            // author.
            return shown.size() == 4 && shown.entrySet().stream().allMatch(e -> e.getKey().equals("BooksListFragment")
                    || e.getValue().contains("Poem A1") && e.getValue().contains("Poem B2"));
        });

        // a genre's poems only
        s.publish(s.addWork("poem", bob.id, "Other Genre")).genres = ";4;";
        // The genre is passed as the string "3", the same id written into each poem's ";3;".
        intent = new Intent(RuntimeEnvironment.getApplication(), PoemsListGenre.class).putExtra("genre", "3");
        PoemsListGenre genre = Robolectric.buildActivity(PoemsListGenre.class, intent).setup().get();
        // Both titles are in genre 3; "Other Genre" must not stop this check from passing.
        AllHolderFragmentsTest.genreTabsShow(genre, "Poem A1", "Poem B2");
    }

    @Test
    public void theNewTabShowsItsPoemsAgainAfterLeavingIt() {
        Store s = backend.server.store();
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456");
        // Two poems by one author, with no genre or editors' choice set.
        for (String title : new String[]{"Poem One", "Poem Two"}) s.publish(s.addWork("poem", ann.id, title)).text = "Roses are red";
        // The content language is written with commit, which saves synchronously, so the value is
        // in place before the activity is set up.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("languages_content", "en").commit();
        // Starting on tab 3, whose fragment appears in the map below as PoemsListFragment2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoemsList.class).putExtra("startTab", 3);
        PoemsList list = Robolectric.buildActivity(PoemsList.class, intent).setup().get();
        androidx.viewpager.widget.ViewPager pager = list.findViewById(com.bravilia.android.R.id.poemsListContainer);
        // getOrDefault with "" keeps the check false, instead of throwing, until the fragment has
        // appeared.
        Backend.waitUntil("the new poems", () -> AllHolderFragmentsTest.shownByFragment(list).getOrDefault("PoemsListFragment2", "").contains("Poem Two"));
        // the genres tab is more than two tabs away, so the new tab's view goes and comes back
        pager.setCurrentItem(0, false);
        // Waits for the new tab's fragment to leave the shown map, so the return to tab 3 below
        // has to rebuild its view.
        Backend.waitUntil("the genres tab", () -> !AllHolderFragmentsTest.shownByFragment(list).containsKey("PoemsListFragment2"));
        pager.setCurrentItem(3, false);
        // The same title must show again after the rebuild.
        Backend.waitUntil("the new poems again", () -> AllHolderFragmentsTest.shownByFragment(list).getOrDefault("PoemsListFragment2", "").contains("Poem Two"));
    }

    @Test
    public void theOnlyPopularPoemOpens() {
        Store s = backend.server.store();
        // The store's only poem, so it is the only one the popular tab can list.
        Store.Work poem = s.publish(s.addWork("poem", s.addUser("ann", "ann@example.org", "pw123456").id, "Poem One"));
        poem.text = "Roses are red";
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("languages_content", "en").commit();
        // Tab 2 opens on the fragment named PoemsListFragment3 in the checks below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoemsList.class).putExtra("startTab", 2);
        PoemsList list = Robolectric.buildActivity(PoemsList.class, intent).setup().get();
        Backend.waitUntil("the poem", () -> AllHolderFragmentsTest.shownByFragment(list).getOrDefault("PoemsListFragment3", "").contains("Poem One"));
        // Finds the PoemsListFragment3 instance and clicks the row bound at adapter position 0 of
        // its booksListRv.
        for (androidx.fragment.app.Fragment f : list.getSupportFragmentManager().getFragments())
            if (f instanceof PoemsListFragment3) HomePageTest.bound(f.getView().findViewById(com.bravilia.android.R.id.booksListRv), 0).performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
        // The opened screen must receive the poem's id as a string under the extra key
        // "firsPositionId", spelled as the app spells it.
        org.junit.Assert.assertEquals(String.valueOf(poem.id), opened.getStringExtra("firsPositionId"));
    }
}
