/*
 * Drives the home page against the test server: sections filled from seeded works, the offline
 * panel and its retry, pull to refresh, drawer actions, resuming after an offline start, and a
 * stale session. Static helpers are shared with other tests. logIn stores a session, bound and row
 * bind a single adapter row off-screen and read its visible text, and scrollTo imitates a user
 * scroll so that sections waiting for it load. searchBox finds an EditText by hint, and count
 * reads adapter sizes. Checks on list contents go through Backend.waitUntil, since the sections
 * fill after the activity is set up.
 */
package com.bravilia.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.profile.promo.ChoiceTypePayTest;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.booksList.BooksList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Marks u as logged in through LoggedIn.as, then stores the given id2 and English content in
     * "settings". Passing a value other than the user's own id2 gives a stale session, as
     * aStaleSessionLogsOut does. Returns the preferences so callers can read what the app writes
     * back.
     */
    public static SharedPreferences logIn(Store.User u, String id2) {
        LoggedIn.as(u);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putString("id2", id2).putString("languages_content", "en").commit();
        return prefs;
    }

    /** the texts of the row at position, bound as the list binds it */
    public static String row(RecyclerView rv, int position) {
        StringBuilder sb = new StringBuilder();
        texts(bound(rv, position), sb);
        return sb.toString();
    }

    /** the row at position, bound as the list binds it */
    @SuppressWarnings("unchecked")
    public static View bound(RecyclerView rv, int position) {
        // Creates a new holder for the position's view type instead of reusing a laid-out one, so
        // any position can be read even when it is off-screen.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        // A row with a data binding under the dataBinding tag has its pending bindings executed,
        // so the bound values reach the views before the text is read.
        if (h.itemView.getTag(R.id.dataBinding) != null) ((androidx.databinding.ViewDataBinding) h.itemView.getTag(R.id.dataBinding)).executePendingBindings();
        return h.itemView;
    }

    private static void texts(View v, StringBuilder sb) {
        // Only visible TextViews count, and each text is followed by '|', so a row reads like
        // "Ann|1|".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** the user scrolls the home page until the view shows */
    static void scrollTo(View root, int id) {
        // Maps the target's drawing rectangle into the main scroll view's coordinates, then
        // scrolls so the target's top sits at the top.
        ViewGroup sv = root.findViewById(R.id.homePageContentSvMain);
        android.graphics.Rect r = new android.graphics.Rect();
        root.findViewById(id).getDrawingRect(r);
        sv.offsetDescendantRectToMyCoords(root.findViewById(id), r);
        sv.scrollTo(0, r.top);
        // The scroll-changed dispatch is called by reflection so listeners on the view tree
        // observer see the scroll; the later sections depend on it.
        ReflectionHelpers.callInstanceMethod(sv.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    static android.widget.EditText searchBox(View v, String hint) {
        // The hint is compared as a string, so a view whose hint is null reads as "null" and
        // matches no real label.
        if (v instanceof android.widget.EditText && hint.equals(String.valueOf(((android.widget.EditText) v).getHint()))) return (android.widget.EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = searchBox(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    public static int count(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // -1 marks a list that has no adapter yet, apart from an empty adapter's 0.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    @Test
    public void fillsEachSectionFromTheServer() {
        Store s = backend.server.store();
        Store.User reader = s.addUser("reader", "reader@example.org", "secret123");
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456"), bob = s.addUser("bob", "bob@example.org", "pw123456");
        // Ann has a first name and bob does not; the popular authors rows are later expected to
        // read "Ann|1|" and "bob|0|".
        ann.firstName = "Ann";
        reader.following.add(ann.id);
        Store.Work first = s.publish(s.addWork("book", ann.id, "First Book")), second = s.publish(s.addWork("book", bob.id, "Second Book"));
        // A work set back to unpublish, so each book section counts only First and Second Book.
        s.publish(s.addWork("book", bob.id, "Draft")).status = "unpublish";
        first.editorsChoice = second.editorsChoice = true;
        second.readMinutes = 5;
        first.statusBook = second.statusBook = "complete";
        // Both books are placed in a main_page_slider promotion that runs one day (86,400,000 ms)
        // past the store's clock, which fills the promotion section.
        Store.Promotion slider = ChoiceTypePayTest.promotion(s, "book", "Slider", 7, "main_page_slider");
        for (Store.Work w : new Store.Work[]{first, second}) ChoiceTypePayTest.place(s, w, slider, "access", s.now() + 86_400_000L);
        s.publish(s.addWork("poem", ann.id, "Poem One"));
        s.publish(s.addWork("poem", bob.id, "Poem Two"));
        s.publish(s.addWork("blog", ann.id, "Post One"));
        s.publish(s.addWork("blog", bob.id, "Post Two"));
        // The store's version code is what the final check, an update dialog showing, depends on.
        s.versionCode = 1000;
        SharedPreferences prefs = logIn(reader, reader.id2);
        SharedPreferences times = RuntimeEnvironment.getApplication().getSharedPreferences("time_in_book", Context.MODE_PRIVATE);
        // Local reading-time entries keyed by work id and a suffix; afterwards First Book is
        // expected to reach 3 minutes, Second Book to stay at 5, and the local store to be
        // emptied.
        times.edit().putInt(first.id + ":7", 150).putInt(second.id + ":8", 20).commit();

        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        View root = home.getWindow().getDecorView();
        // Editors' choice loads with the page; the lazy sections wait for the scrolls below.
        Backend.waitUntil("editors' choice", () -> count(root, R.id.homePageContentRvEditorsChoice) == 2);
        // Scrolling to the ended-books title and then to the more-books title starts the later
        // sections in turn.
        scrollTo(root, R.id.homePageContentTvEndedBooks);
        scrollTo(root, R.id.homePageContentTvMoreBooks);
        Backend.waitUntil("the lazy sections", () -> count(root, R.id.homePageContentRvPopularBlog) == 2 && count(root, R.id.homePageContentRvMoreBooks) == 2
                && count(root, R.id.homePageContentRvUpdatedBooks) == 2);
        for (int id : new int[]{R.id.homePageContentRvPromotionBooks, R.id.homePageContentRvPopularBooks, R.id.homePageContentRvPopularUsers,
                R.id.homePageContentRvTimeReadBooks, R.id.homePageContentRvEndedBooks, R.id.homePageContentRvNewPoems, R.id.homePageContentRvInterestingNew})
            assertEquals(home.getResources().getResourceEntryName(id), 2, count(root, id));
        // The time-read list is expected to start with Second Book, which has the larger
        // readMinutes.
        assertTrue(row(root.findViewById(R.id.homePageContentRvTimeReadBooks), 0).contains("Second Book"));
        String authors = row(root.findViewById(R.id.homePageContentRvPopularUsers), 0) + row(root.findViewById(R.id.homePageContentRvPopularUsers), 1);
        assertTrue(authors, authors.contains("Ann|1|") && authors.contains("bob|0|"));

        // upkeep: the session check saved the user, reading time went up, the newer version is offered
        Backend.waitUntil("the session check", () -> "reader".equals(prefs.getString("login_username", "")));
        Backend.waitUntil("the reading time", () -> first.readMinutes == 3);
        assertEquals(5, second.readMinutes);
        // The uploaded entries are removed from time_in_book.
        assertTrue(times.getAll().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlinePanelPullToRefreshAndTheDrawer() {
        Store s = backend.server.store();
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456");
        s.publish(s.addWork("book", ann.id, "First Book"));
        s.publish(s.addWork("book", ann.id, "Second Book"));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("languages_content", "en").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the connected network info so it can be restored after the offline start.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(cm);
        // With no active network the page shows the no-connection block and hides the
        // swipe-refresh content.
        network.setActiveNetworkInfo(null);

        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        View root = home.getWindow().getDecorView();
        Backend.waitUntil("the no-connection block", () -> home.findViewById(R.id.noConnectBtnRefresh).isShown());
        assertEquals(View.GONE, home.findViewById(R.id.homePageSwipeRefresh).getVisibility());
        network.setActiveNetworkInfo(connected);
        // Once the network is back, the refresh button must reload the sections, show the content
        // and hide noConnectRl.
        home.findViewById(R.id.noConnectBtnRefresh).performClick();
        Backend.waitUntil("the popular books", () -> count(root, R.id.homePageContentRvPopularBooks) == 2);
        assertEquals(View.VISIBLE, home.findViewById(R.id.homePageSwipeRefresh).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.noConnectRl).getVisibility());

        s.publish(s.addWork("book", ann.id, "Third Book"));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(home.findViewById(R.id.homePageSwipeRefresh), "mListener")).onRefresh();
        Backend.waitUntil("the new book", () -> count(root, R.id.homePageContentRvPopularBooks) == 3);

        // the drawer, logged out
        home.onClickBookmarksDrawer(root);
        // Logged out, bookmarks only shows the notLoginError toast and profile leads to
        // Authorization, while the books list opens without a login.
        Backend.waitUntil("the hint", () -> home.getString(R.string.notLoginError).equals(ShadowToast.getTextOfLatestToast()));
        home.onClickProfileDrawer(root);
        assertEquals(Authorization.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onClickBooksList(root);
        assertEquals(BooksList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // the quick user search in the drawer
        android.widget.EditText words = searchBox(root, home.getString(R.string.label_search));
        words.setText("ann");
        // Enter in the drawer's search box starts SearchActivity on the users tab with the typed
        // words; the intent is read from the application's shadow, not from the activity's.
        words.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        android.content.Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.bravilia.android.search.SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("users ann", search.getStringExtra("startTabTitleSlug") + " " + search.getStringExtra("search"));
    }

    @Test
    public void comingBackAfterAnOfflineStartLoadsTheSections() {
        Store s = backend.server.store();
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456");
        s.publish(s.addWork("book", ann.id, "First Book"));
        s.publish(s.addWork("book", ann.id, "Second Book"));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("languages_content", "en").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        // The controller is kept so the lifecycle can be stepped by hand.
        org.robolectric.android.controller.ActivityController<HomePage> page = Robolectric.buildActivity(HomePage.class).setup();
        View root = page.get().getWindow().getDecorView();
        Backend.waitUntil("the no-connection block", () -> page.get().findViewById(R.id.noConnectBtnRefresh).isShown());
        // the user opens another screen, the network comes back, the user returns
        page.pause().stop();
        shadowOf(cm).setActiveNetworkInfo(connected);
        // The network came back while the page was stopped; restarting through resume must load
        // the sections without a tap on refresh.
        page.restart().start().resume();
        Backend.waitUntil("the popular books", () -> count(root, R.id.homePageContentRvPopularBooks) == 2);
    }

    @Test
    public void theLaterSectionsLoadWithoutACompleteBook() {
        Store s = backend.server.store();
        Store.User ann = s.addUser("ann", "ann@example.org", "pw123456");
        // The only book is not complete, so the ended-books list stays empty while the sections
        // after it still have content.
        s.publish(s.addWork("book", ann.id, "Ongoing Book"));
        s.publish(s.addWork("poem", ann.id, "Poem One"));
        s.publish(s.addWork("poem", ann.id, "Poem Two"));
        s.publish(s.addWork("blog", ann.id, "Post One"));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("languages_content", "en").commit();
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        View root = home.getWindow().getDecorView();
        Backend.waitUntil("the popular books", () -> count(root, R.id.homePageContentRvPopularBooks) == 1);
        scrollTo(root, R.id.homePageContentTvEndedBooks);
        Backend.waitUntil("the sections after the ended books", () -> count(root, R.id.homePageContentRvNewPoems) == 2
                && count(root, R.id.homePageContentRvInterestingNew) == 1 && count(root, R.id.homePageContentRvPopularBlog) == 1);
        // 0 means the ended-books adapter exists but has no rows; -1 would mean it never got an
        // adapter.
        assertEquals(0, count(root, R.id.homePageContentRvEndedBooks));
    }

    @Test
    public void aStaleSessionLogsOut() {
        Store.User u = backend.server.store().addUser("reader", "reader@example.org", "secret123");
        // "stale" differs from the user's id2, so the page must go to Authorization and clear
        // is_login.
        SharedPreferences prefs = logIn(u, "stale");
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        assertEquals(Authorization.class.getName(), Backend.nextScreen(home).getComponent().getClassName());
        assertEquals(false, prefs.getBoolean("is_login", false));
    }
}
