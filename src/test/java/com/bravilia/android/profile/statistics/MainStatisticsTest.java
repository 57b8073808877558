/*
 * Tests the Pro statistics screens against a seeded server stub. writer() signs in a Pro writer
 * and adds two books with view counts, a poem and a blog post. It adds three followers who also
 * bookmark the first book at different ages, then opens MainStatistics. Each test follows one
 * button into a detail screen and polls until the numbers arrive. The store, writer and road
 * fields carry the seeded data from writer() into the test that called it, and rows and names read
 * the laid-out RecyclerView children. One test checks that the profile offers statistics only to
 * Pro users.
 */
package com.bravilia.android.profile.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.create.CreateBookTest;
import com.bravilia.android.home.AllHolderFragments;
import com.bravilia.android.profile.ProfileViewV2;
import com.github.mikephil.charting.charts.PieChart;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainStatisticsTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Set by writer(); tests that don't call it leave these fields null.
     */
    Store store;
    Store.User writer;
    Store.Work road;

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds the activity with the given intent and runs it through create, start and resume.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** a Pro writer (the profile opens statistics for Pro only) with two books, a poem, a post and three followers */
    MainStatistics writer() {
        store = backend.server.store();
        writer = CreateBookTest.signIn(backend);
        store.setPro(writer.id);
        road = store.addWork("book", writer.id, "The Long Road");
        road.views = 120;
        store.addWork("book", writer.id, "Short Walk").views = 30;
        store.addWork("poem", writer.id, "Rain").views = 5;
        store.addWork("blog", writer.id, "News");
        // A null third value leaves that fan with no followedAt or bookmarkedAt entry, so cid
        // never counts for a period.
        String[][] fans = {{"ann", "female", "0"}, {"bob", "male", "2"}, {"cid", "male", null}};   // followed days ago
        for (String[] fan : fans) {
            Store.User u = store.addUser(fan[0], fan[0] + "@example.org", "secret123");
            u.gender = fan[1];
            u.following.add(writer.id);
            // Every fan bookmarks road, which gives 3 bookmarks on books and none on the poem.
            road.bookmarks.add(u.id);
            if (fan[2] != null) {
                // ann is stamped now (0 days ago) and bob two days ago.
                long at = store.now() - Duration.ofDays(Integer.parseInt(fan[2])).toMillis();
                u.followedAt.put(writer.id, at);
                road.bookmarkedAt.put(u.id, at);
            }
        }
        return open(MainStatistics.class, new Intent());
    }

    @Test
    public void theOwnProfileOffersStatisticsToProOnly() {
        Store.User me = CreateBookTest.signIn(backend);
        me.emailVerifiedAt = backend.server.store().now();
        // Opening the profile with one's own id shows the owner's buttons.
        Intent own = new Intent().putExtra("userId", String.valueOf(me.id));
        ProfileViewV2 plain = open(ProfileViewV2.class, own);
        Backend.waitUntil("the profile", () -> plain.findViewById(R.id.profileViewLlStatsBlock).getVisibility() == View.VISIBLE);
        // Without Pro the button is hidden, and a click on it starts nothing.
        assertEquals(View.GONE, plain.findViewById(R.id.profileViewBtnStatistics).getVisibility());
        plain.findViewById(R.id.profileViewBtnStatistics).performClick();
        assertNull(shadowOf(plain).getNextStartedActivity());

        Backend.settle();                            // the plain profile's account check has stored its "0"
        backend.server.store().setPro(me.id);       // what the session re-check stores for a Pro user
        // Both the server's Pro flag and the local "login_profit" value are set, so the second
        // profile shows the button.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("login_profit", "1").commit();
        ProfileViewV2 pro = open(ProfileViewV2.class, own);
        Backend.waitUntil("the statistics button", () -> pro.findViewById(R.id.profileViewBtnStatistics).getVisibility() == View.VISIBLE);
        pro.findViewById(R.id.profileViewBtnStatistics).performClick();
        assertEquals(MainStatistics.class.getName(), Backend.nextScreen(pro).getComponent().getClassName());
    }

    /**
     * Builds one "name count" string per laid-out child that has the name view; children without
     * it, and rows not yet bound, are skipped.
     */
    static List<String> rows(RecyclerView list, int nameId, int countId) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(nameId);
            if (name != null) l.add(name.getText() + " " + ((TextView) list.getChildAt(i).findViewById(countId)).getText());
        }
        return l;
    }

    @Test
    public void viewsTotalsAndEachBooksViews() {
        MainStatistics main = writer();
        main.findViewById(R.id.statisticsMainProfileBtnViews).performClick();
        ViewsStatistics views = open(ViewsStatistics.class, Backend.nextScreen(main));
        // 120 + 30 + 5 = 155 views in all; the blog post has no views set.
        Backend.waitUntil("the totals", () -> text(views, R.id.statisticsViewsAll).equals("155"));
        // The books alone give 120 + 30 = 150.
        assertEquals("150", text(views, R.id.statisticsViewsBooks));
        assertEquals("5", text(views, R.id.statisticsViewsPoems));
        assertEquals("0", text(views, R.id.statisticsViewsBlogs));

        views.findViewById(R.id.statisticsViewsBooksDetail).performClick();
        ViewsDetailStatistics detail = open(ViewsDetailStatistics.class, Backend.nextScreen(views));
        RecyclerView list = detail.findViewById(R.id.statisticsViewsDetailRv);
        // Each book is listed with its own count, Short Walk first.
        Backend.waitUntil("each book's views", () -> rows(list, R.id.statisticsViewsDetailNameItem, R.id.statisticsViewsDetailItemCount)
                .equals(List.of("Short Walk 30", "The Long Road 120")));
    }

    @Test
    public void followersTodayAllAndByGender() {
        MainStatistics main = writer();
        main.findViewById(R.id.statisticsMainProfileBtnFollowers).performClick();
        FollowersStatistics followers = open(FollowersStatistics.class, Backend.nextScreen(main));
        Backend.waitUntil("the followers", () -> text(followers, R.id.statisticsFollowersTvCommonAll).equals("3"));
        // Only ann, stamped 0 days ago, falls in the period; bob at 2 days and cid with no time
        // don't, which gives +1.
        assertEquals(followers.periodLabel + " +1", text(followers, R.id.statisticsFollowersTvCommonDay));
        PieChart pie = followers.findViewById(R.id.statisticsFollowersPieChart);
        // Two of the three fans are male (bob and cid), so the first slice is 200/3 ≈ 66.67.
        assertEquals(200f / 3, pie.getData().getDataSet().getEntries().get(0).getValue(), 0.01f);
    }

    @Test
    public void aChartWithThreeNewFollowersInADay() {
        MainStatistics main = writer();
        // Stamps all three follows with the current time before the followers screen loads, so its
        // day count becomes +3.
        for (Store.User fan : store.followersOf(writer.id)) fan.followedAt.put(writer.id, store.now());
        main.findViewById(R.id.statisticsMainProfileBtnFollowers).performClick();
        FollowersStatistics followers = open(FollowersStatistics.class, Backend.nextScreen(main));
        Backend.waitUntil("the day's followers", () -> text(followers, R.id.statisticsFollowersTvCommonDay).equals(followers.periodLabel + " +3"));
    }

    @Test
    public void bookmarksPerKindAndEachBooksBookmarks() {
        MainStatistics main = writer();
        main.findViewById(R.id.statisticsMainProfileBtnBookmarks).performClick();
        BookmarksStatistics bookmarks = open(BookmarksStatistics.class, Backend.nextScreen(main));
        // All three bookmarks are on road, so the total and the books figure are both 3.
        Backend.waitUntil("the bookmarks", () -> text(bookmarks, R.id.statisticsBookmarksTvCommonAll).equals("3"));
        assertEquals("3", text(bookmarks, R.id.statisticsBookmarksTvBooksAll));
        assertEquals("0", text(bookmarks, R.id.statisticsBookmarksTvPoemsAll));
        // Every bookmark is on a book, so the books day figure matches the common one; only ann's
        // is recent, which gives +1.
        assertEquals(text(bookmarks, R.id.statisticsBookmarksTvBooksDay), text(bookmarks, R.id.statisticsBookmarksTvCommonDay));
        assertEquals(true, text(bookmarks, R.id.statisticsBookmarksTvBooksDay).endsWith(" +1"));

        bookmarks.findViewById(R.id.statisticsBookmarksBtnDetailBooks).performClick();
        Intent toDetail = Backend.nextScreen(bookmarks);
        // The views detail screen is reused for bookmarks, chosen by the "typeDetail" extra.
        assertEquals("bookmarks", toDetail.getStringExtra("typeDetail"));
        ViewsDetailStatistics detail = open(ViewsDetailStatistics.class, toDetail);
        RecyclerView list = detail.findViewById(R.id.statisticsViewsDetailRv);
        // Short Walk has no bookmarks and The Long Road has all three.
        Backend.waitUntil("each book's bookmarks", () -> rows(list, R.id.statisticsViewsDetailNameItem, R.id.statisticsViewsDetailItemCount)
                .equals(List.of("Short Walk 0", "The Long Road 3")));
    }

    @Test
    public void activeReadersMostActiveFirst() {
        MainStatistics main = writer();
        // The trailing comment names bob; with a bookmark and a like he has two actions and should
        // lead ann and cid, who only bookmarked.
        store.works("poem").get(0).likes.add(3);        // bob: a bookmark and a like
        main.findViewById(R.id.statisticsMainProfileBtnActiveUsers).performClick();
        Intent toList = Backend.nextScreen(main);
        // The "type" extra tells AllHolderFragments which list to show.
        assertEquals(AllHolderFragments.ACTIVE_USERS, toList.getStringExtra("type"));
        AllHolderFragments readers = open(AllHolderFragments.class, toList);
        RecyclerView list = readers.findViewById(R.id.booksListRv);
        Backend.waitUntil("the readers", () -> names(list).equals(List.of("bob", "ann", "cid")));
    }

    /**
     * For each laid-out row, takes the full text of the first view whose text contains one of the
     * fan names; rows with no match are skipped.
     */
    static List<String> names(RecyclerView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<android.view.View> found = new ArrayList<>();
            for (String n : new String[]{"ann", "bob", "cid"}) list.getChildAt(i).findViewsWithText(found, n, android.view.View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) l.add(((TextView) found.get(0)).getText().toString());
        }
        return l;
    }
}
