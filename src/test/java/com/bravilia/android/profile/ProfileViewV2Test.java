/*
 * Robolectric tests of the profile screen, run against the Backend rule's server store. A seeded
 * writer with books, poems, posts, a draft and a follower is opened by id or by name. The tests
 * wait until all three works lists have their rows. They then check the header, the counts, taps
 * to other screens, the local cache used when the server can't be reached, blocking, following and
 * banning. They also check what the menu offers to each kind of viewer.
 */
package com.bravilia.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.messenger.DialogTest;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.book.BookView;
import com.bravilia.android.poem.PoemScrollView;
import com.bravilia.android.profile.all.AllBooksPoemsAndOther;
import com.bravilia.android.profile.ban.Banned;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.UrlMappingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ProfileViewV2Test {

    @Rule
    public Backend backend = new Backend();

    /** a writer with two published books and poems, three posts, a draft book, and one follower */
    private Store.User writer() {
        Store s = backend.server.store();
        Store.User w = s.addUser("writer", "writer@example.org", "secret123");
        w.firstName = "Anna";
        w.lastName = "Writer";
        w.bio = "I write.";
        w.fb = "fb.example/anna";
        w.site = "https://anna.example";
        for (String kind : new String[]{"book", "poem", "blog"})
            for (int i = 1; i <= 2; i++) s.publish(s.addWork(kind, w.id, kind + " " + i));
        s.publish(s.addWork("blog", w.id, "blog 3"));
        s.addWork("book", w.id, "draft");
        s.addUser("fan", "fan@example.org", "secret123").following.add(w.id);
        return w;
    }

    private static String text(ProfileViewV2 p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    private static int rows(ProfileViewV2 p, int id) {
        RecyclerView.Adapter<?> a = ((RecyclerView) p.findViewById(id)).getAdapter();
        // Zero while the list has no adapter yet, so polling can start before the screen sets one.
        return a == null ? 0 : a.getItemCount();
    }

    private static ProfileViewV2 open(String extra, String value) {
        return Robolectric.buildActivity(ProfileViewV2.class, new Intent().putExtra(extra, value)).setup().get();
    }

    private static ProfileViewV2 loaded(ProfileViewV2 p) {
        // Two books, two poems and three posts, because the draft book never shows.
        Backend.waitUntil("the profile and its works", () -> rows(p, R.id.profileViewV2RvUserBooksHorizontal) == 2
                && rows(p, R.id.profileViewV2RvUserPoemsHorizontal) == 2 && rows(p, R.id.profileViewV2RvUserBlogsHorizontal) == 3);
        return p;
    }

    @Test
    public void showsTheCachedHeaderThenTheServersDataAlsoByUserName() {
        Store.User w = writer();
        // DialogTest.logIn logs a viewer in and returns that user; here only the writer's profile
        // matters.
        DialogTest.logIn(backend.server.store());
        ProfileViewV2 p = loaded(open("userId", String.valueOf(w.id)));
        assertEquals("@writer", text(p, R.id.profileViewTvUserUsername));
        assertEquals("Anna Writer", text(p, R.id.profileViewTvUserName));
        assertEquals("I write.", text(p, R.id.profileViewTvDescription));
        // The book count is 2 because the draft is left out.
        assertEquals("2", text(p, R.id.profileViewStatsBlockTvBooksCount));
        assertEquals("3", text(p, R.id.profileViewStatsBlockTvBlogCount));
        // One subscriber, the fan; the writer follows nobody.
        assertEquals("1", text(p, R.id.profileViewStatsBlockTvSubscribersCount));
        assertEquals("0", text(p, R.id.profileViewStatsBlockTvSubscriptionsCount));
        // The writer has no Instagram link, so its icon is hidden.
        assertEquals(View.GONE, p.findViewById(R.id.profileViewIvInstagram).getVisibility());
        p.findViewById(R.id.profileViewIvFacebook).performClick();
        assertEquals("http://fb.example/anna", shadowOf(p).getNextStartedActivity().getDataString());
        p.findViewById(R.id.profileViewIvWeb).performClick();
        assertEquals("https://anna.example", shadowOf(p).getNextStartedActivity().getDataString());
        Lists.row(p.findViewById(R.id.profileViewV2RvUserBooksHorizontal), 0).performClick();
        assertEquals(BookView.class.getName(), Backend.nextScreen(p).getComponent().getClassName());
        // Tapping the second poem opens the poem feed with type userPoems and that poem's id in
        // firsPositionId.
        Lists.row(p.findViewById(R.id.profileViewV2RvUserPoemsHorizontal), 1).performClick();
        Intent poems = Backend.nextScreen(p);
        assertEquals(PoemScrollView.class.getName(), poems.getComponent().getClassName());
        assertEquals("userPoems", poems.getStringExtra("type"));
        PoemScrollView feed = Robolectric.buildActivity(PoemScrollView.class, poems).setup().get();
        RecyclerView cards = feed.findViewById(R.id.poemScrollViewRv);
        Backend.waitUntil("the author's poems", () -> cards.getChildCount() > 0);
        assertEquals(backend.server.store().works.get(Integer.parseInt(poems.getStringExtra("firsPositionId"))).title,   // the tapped poem first
                ((TextView) cards.getChildAt(0).findViewById(R.id.poemScrollViewAdapterTitle)).getText().toString());
        Lists.row(p.findViewById(R.id.profileViewV2RvUserBlogsHorizontal), 0).performClick();
        assertEquals(BlogView.class.getName(), Backend.nextScreen(p).getComponent().getClassName());
        p.findViewById(R.id.profileViewStatsBlockRlBlog).performClick();
        Intent all = Backend.nextScreen(p);
        assertEquals(AllBooksPoemsAndOther.class.getName(), all.getComponent().getClassName());
        // The blog stats block opens the all-works screen at start tab 0.
        assertEquals(0, all.getIntExtra("startTab", -1));

        BookCacheDatabase cache = new BookCacheDatabase(p);
        // The header and the three works lists are cached under the user id plus "_data_user" and
        // a suffix. The wait ends when none of the four entries is empty.
        Backend.waitUntil("the cache", () -> Stream.of("", "_books", "_poems", "_blogs").noneMatch(k -> cache.getFromCache(w.id + "_data_user" + k).isEmpty()));
        // Port 1 on loopback is unreachable, so the next screen can fill itself only from the
        // cache.
        System.setProperty("bravilia.server", "http://127.0.0.1:1");   // offline: the cached header and works show
        ProfileViewV2 offline = loaded(open("userId", String.valueOf(w.id)));
        assertEquals("I write.", text(offline, R.id.profileViewTvDescription));
        // The real server address is restored for the checks below.
        System.setProperty("bravilia.server", backend.server.url());

        UrlMappingActivity link = Robolectric.buildActivity(UrlMappingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bravilia.com/Writer"))).setup().get();
        // The link's path Writer maps to the user name "writer", passed as userName instead of
        // userId.
        Intent byName = Backend.nextScreen(link);
        assertEquals("writer", byName.getStringExtra("userName"));
        assertEquals("@writer", text(loaded(Robolectric.buildActivity(ProfileViewV2.class, byName).setup().get()), R.id.profileViewTvUserUsername));
    }

    @Test
    public void aFirstPageLikeTheCachedOneStillLetsTheNextPagesLoad() {
        Store s = backend.server.store();
        Store.User w = s.addUser("writer", "writer@example.org", "secret123");
        // Twelve published works of each kind.
        for (String kind : new String[]{"book", "poem", "blog"})
            for (int i = 1; i <= 12; i++) s.publish(s.addWork(kind, w.id, kind + " " + i));
        ProfileViewV2 first = open("userId", String.valueOf(w.id));
        BookCacheDatabase cache = new BookCacheDatabase(first);
        // The first screen's load fills the cache for the three lists.
        Backend.waitUntil("the cache", () -> Stream.of("_books", "_poems", "_blogs").noneMatch(k -> cache.getFromCache(w.id + "_data_user" + k).isEmpty()));

        ProfileViewV2 p = open("userId", String.valueOf(w.id));     // the cached first pages, then the same from the server
        // Lets the cached first pages and the equal server answer both be handled before the lists
        // are scrolled.
        Backend.settle();
        for (int list : new int[]{R.id.profileViewV2RvUserBooksHorizontal, R.id.profileViewV2RvUserPoemsHorizontal, R.id.profileViewV2RvUserBlogsHorizontal}) {
            // Reaching row 9 must still lead each list to all 12 rows, so a server page equal to
            // the cached one does not end paging.
            Lists.row(p.findViewById(list), 9);
            Lists.rows(p.findViewById(list), 12);
        }
    }

    @Test
    public void aProfileThatBlockedTheViewerShowsOnlyItsName() {
        Store.User w = writer();
        // The writer blocks the viewer that DialogTest.logIn returns.
        w.blocked.add(DialogTest.logIn(backend.server.store()).id);
        ProfileViewV2 p = open("userId", String.valueOf(w.id));
        Backend.waitUntil("the block message", () -> text(p, R.id.profileViewTvBlockMsg).length() > 0);
        // The message is the one for a viewer whom the profile has blocked. The user name still
        // shows, while the stats and the follow and message row are hidden.
        assertEquals(p.getString(R.string.profileViewTvBlockMsgMeBlock), text(p, R.id.profileViewTvBlockMsg));
        assertEquals("@writer", text(p, R.id.profileViewTvUserUsername));
        assertEquals(View.GONE, p.findViewById(R.id.profileViewLlStatsBlock).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.profileViewRlSubscribeAndMsg).getVisibility());
    }

    @Test
    public void followsAndUnfollowsWithAPushToTheFollowed() {
        Store s = backend.server.store();
        Store.User w = writer(), reader = DialogTest.logIn(s);
        ProfileViewV2 p = loaded(open("userId", String.valueOf(w.id)));
        View follow = p.findViewById(R.id.profileViewBtnSubscribe);
        follow.performClick();
        // Following sends exactly one notification to the store.
        Backend.waitUntil("the push", () -> s.notifications.size() == 1);
        assertTrue(reader.following.contains(w.id));
        // The push is a subscribe from the reader to the writer.
        assertEquals("subscribe", s.notifications.get(0).type);
        assertEquals(reader.id, s.notifications.get(0).fromUserId);
        assertEquals(w.id, s.notifications.get(0).toUserId);
        // The button now offers to unfollow.
        assertEquals(p.getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorUnFollow), text(p, R.id.profileViewBtnSubscribe));

        // A second tap undoes the follow, and the label turns back.
        follow.performClick();
        Backend.waitUntil("the unfollow", () -> !reader.following.contains(w.id));
        Backend.waitUntil("the button", () -> text(p, R.id.profileViewBtnSubscribe)
                .equals(p.getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorSubscribe)));
    }

    @Test
    public void aBannedUserWhoFollowsGoesToBanned() {
        Store s = backend.server.store();
        Store.User w = writer(), reader = DialogTest.logIn(s);
        // The reader is banned before the profile opens.
        s.ban(reader.id, 3, false, "spam");
        ProfileViewV2 p = loaded(open("userId", String.valueOf(w.id)));
        p.findViewById(R.id.profileViewBtnSubscribe).performClick();
        // Passes either when the Banned screen is next or when the profile itself closes.
        Backend.waitUntil("Banned", () -> {
            Intent next = shadowOf(p).peekNextStartedActivity();
            return next != null && Banned.class.getName().equals(next.getComponent().getClassName()) || p.isFinishing();
        });
        // The banned reader's follow never reaches the store.
        assertTrue(!reader.following.contains(w.id));
    }

    private static Menu menu(ProfileViewV2 p) {
        Toolbar toolbar = p.findViewById(R.id.profileViewToolBar);
        // The menu is filled in after loading, so the wait is for the ban item to exist, whether
        // it is visible or not.
        Backend.waitUntil("the menu", () -> toolbar.getMenu().findItem(R.id.profileViewMenuBan) != null);
        return toolbar.getMenu();
    }

    /** opens the ban dialog from the menu, fills it in and sends it; the dialog is gone once the ban is stored */
    private static void ban(ProfileViewV2 p, String days, String reason, boolean permanent) {
        MenuItem item = menu(p).findItem(R.id.profileViewMenuBan);
        assertTrue(item.isVisible());
        // The handler is called with the item, as a menu tap would call it.
        p.onClickProfileViewMenu(item);
        if (permanent) p.banDialog.findViewById(R.id.profileBanDialogViewRBtnPermanent).performClick();
        // etBanDays and etBanReason are the dialog fields the screen keeps.
        p.etBanDays.setText(days);
        p.etBanReason.setText(reason);
        p.banDialog.findViewById(R.id.profileBanDialogViewBtnBlock).performClick();
        // The dialog closes only once the ban is stored, so the checks that follow can read the
        // store.
        Backend.waitUntil("the ban", () -> !p.banDialog.isShowing());
    }

    @Test
    public void aModeratorBansForSomeDaysOrForGood() {
        Store s = backend.server.store();
        Store.User w = writer(), mod = s.addUser("moderator", "mod@example.org", "secret123");
        mod.moderator = true;
        // The moderator's email is marked verified before logging in.
        mod.emailVerifiedAt = s.now();
        LoggedIn.as(mod);
        ProfileViewV2 p = loaded(open("userId", String.valueOf(w.id)));
        ban(p, "5", "Spam", false);
        assertEquals(5, w.ban.days);
        assertEquals("Spam", w.ban.reason);
        assertEquals(false, w.ban.permanent);
        // The toast shows the screen's fixed text for a ban.
        assertEquals("Забанен", ShadowToast.getTextOfLatestToast());

        // A permanent ban sent with no days replaces the first one and keeps the new reason.
        ban(p, "", "Abuse", true);
        assertEquals(true, w.ban.permanent);
        assertEquals("Abuse", w.ban.reason);
    }

    @Test
    public void aReaderIsOfferedNoBan() {
        DialogTest.logIn(backend.server.store());
        ProfileViewV2 p = loaded(open("userId", String.valueOf(writer().id)));
        // A plain reader still has the ban item in the menu, but it is hidden.
        assertEquals(false, menu(p).findItem(R.id.profileViewMenuBan).isVisible());
    }
}
