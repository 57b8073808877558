/*
 * Robolectric tests of the Notification screen against the Backend rule's server store. users()
 * creates the logged-in writer and a named fan and fills the shared me and fan fields. Each test
 * then seeds notifications from the fan to the writer, opens the screen, and reads rows through
 * the Lists helpers. The first test covers paging, where each notification type leads, and
 * following back. The second covers a type switched off in settings, the badge reset, a failed
 * follow back, the filter screen and delete-all.
 */
package com.bravilia.android.profile.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.book.BookView;
import com.bravilia.android.book.ShowAllComments;
import com.bravilia.android.poem.PoemShowAllComments;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.profile.Lists;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.BadgeCounters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Set only by users(), so each test calls it before using these fields.
     */
    private Store.User me, fan;

    /** the writer (logged in) and a fan who sends the notifications */
    private Store users() {
        Store s = backend.server.store();
        me = LoggedIn.as(s.addUser("writer", "writer@example.org", "secret123"));
        fan = s.addUser("fan", "fan@example.org", "secret123");
        fan.firstName = "Fay";
        fan.lastName = "Fan";
        return s;
    }

    private static RecyclerView list(Notification n, int rows) {
        return Lists.rows(n.findViewById(R.id.notificationRV), rows);
    }

    @Test
    public void pagedRowsOfEveryTypeOpenTheirTargets() {
        Store s = users();
        Store.Work book = s.publish(s.addWork("book", me.id, "My book")), poem = s.addWork("poem", me.id, "My poem"),
                blog = s.addWork("blog", me.id, "My post");
        Store.Chapter chapter = s.addChapter(book.id, "Chapter one", "<p>text</p>");
        Object[][] rows = {   // type, what it is about, the view tapped, the screen it opens; newest first
                {"subscribe", null, R.id.notificationFollowRoot, ProfileViewV2.class},
                {"like", book, R.id.notificationLikeRoot, BookView.class},
                {"new_comment", book, R.id.notificationCommentRoot, ShowAllComments.class},
                {"new_book", book, R.id.notificationNewBookBtnRead, BookView.class},
                {"new_chapter", chapter, R.id.notificationNewChapterBtnRead, BookView.class},
                {"poem_like", poem, R.id.notificationLikeRoot, PoemView.class},
                {"poem_new_comment", poem, R.id.notificationCommentRoot, PoemShowAllComments.class},
                {"poem_new", poem, R.id.notificationPoemNewRoot, PoemView.class},
                {"book_like_comment", book, R.id.notificationCommentRoot, ShowAllComments.class},
                {"blog_like", blog, R.id.notificationCommentRoot, BlogView.class},
                {"blog_new", blog, R.id.notificationNewBlogRoot, BlogView.class},
                {"chapter_clap", chapter, R.id.notificationNewClapsMessage, BookView.class},
                {"blog_new_comment", blog, R.id.notificationCommentRoot, BlogShowAllComments.class},
                {"gift_pro_days", null, R.id.notificationGiftProAvatar, ProfileViewV2.class},
                {"promo_moderation_confirm", book, R.id.notificationPromoRoot, BookView.class}};
        // Notifications are created from the last table row back, so the first table row is the
        // newest one and matches the top of the screen.
        for (int i = rows.length - 1; i >= 0; i--) {
            Store.Notification n = s.notify((String) rows[i][0], fan.id, me.id);
            n.text = "Nice one";
            // Work rows set workId. Chapter rows set both chapterId and the book's workId. Rows
            // with null (subscribe, gift_pro_days) set neither.
            if (rows[i][1] instanceof Store.Work) n.workId = ((Store.Work) rows[i][1]).id;
            if (rows[i][1] instanceof Store.Chapter) {
                n.chapterId = chapter.id;
                n.workId = book.id;
            }
        }
        Notification screen = Robolectric.buildActivity(Notification.class).setup().get();
        // First the list must show 10 rows. Row 9, the last of them, is fetched, and after that
        // all 15 rows are expected.
        RecyclerView list = list(screen, 10);
        Lists.row(list, 9);
        list(screen, rows.length);
        for (int i = 0; i < rows.length; i++) {
            // The view named in the table is clicked on each row, fetched afresh by index, and the
            // next started screen must be the class named beside it.
            Lists.row(list, i).findViewById((Integer) rows[i][2]).performClick();
            Intent next = Backend.nextScreen(screen);
            assertEquals(rows[i][0] + " opens", ((Class<?>) rows[i][3]).getName(), next.getComponent().getClassName());
            // Row 2 is new_comment on the writer's book, so its intent must carry the writer's id
            // as bookAuthorId.
            if (i == 2) assertEquals(me.id, next.getIntExtra("bookAuthorId", 0));
        }

        View follow = Lists.row(list, 0);
        assertEquals("Fay Fan", ((TextView) follow.findViewById(R.id.notificationFollowName)).getText().toString());
        follow.findViewById(R.id.notificationFollowBtnSubscribe).performClick();
        // Following back pushes a notification to the fan. The test therefore waits until the
        // store's last notification is addressed to the fan, then checks the writer's following
        // list.
        Backend.waitUntil("the follow back and its push", () -> s.notifications.get(s.notifications.size() - 1).toUserId == fan.id);
        assertTrue(me.following.contains(fan.id));
    }

    @Test
    public void leavesOutTypesSwitchedOffFiltersDeletesAllAndResetsTheBadge() {
        Store s = users();
        // Four notifications from the fan, each tied to a freshly published work: a book for like,
        // a blog for each of the other three.
        for (String type : new String[]{"like", "subscribe", "blog_like", "subscribe"}) s.notify(type, fan.id, me.id).workId =
                s.publish(s.addWork(type.equals("like") ? "book" : "blog", me.id, "Work")).id;
        // This one goes from the writer to the fan, so the writer's screen never lists it and
        // delete-all leaves it.
        s.notify("subscribe", me.id, fan.id);
        // With the like setting turned off before the screen opens, the like row is hidden and
        // three of the four rows show.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("like", false).commit();
        // The badge starts at 3 so that the reset to "0" on opening can be seen.
        BadgeCounters.setNotificationCount(3);
        Notification screen = Robolectric.buildActivity(Notification.class).setup().get();
        list(screen, 3);
        assertEquals("0", BadgeCounters.getNotificationCount().getValue());

        System.setProperty("bravilia.server", "http://127.0.0.1:1");   // a follow back that fails turns the button back
        RecyclerView rows = list(screen, 3);
        TextView followBack = Lists.row(rows, 0).findViewById(R.id.notificationFollowBtnSubscribe);
        followBack.performClick();
        // The button switches to the unfollow text at once, before the failing call returns. The
        // wait looks the row up again by adapter position.
        assertEquals(screen.getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorUnFollow), followBack.getText().toString());
        Backend.waitUntil("the button turned back", () -> ((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.notificationFollowBtnSubscribe)).getText().toString()
                .equals(screen.getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorSubscribe)));
        // Restoring the server property sends the filter and delete-all calls below back to the
        // Backend rule's server.
        System.setProperty("bravilia.server", backend.server.url());

        screen.findViewById(R.id.notificationLLToolbarTitle).performClick();
        // The filter is started for a result. The test builds NotificationFilter from that same
        // intent, clicks its fifth row, and hands the filter's result code and intent back to the
        // screen.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        NotificationFilter filter = Robolectric.buildActivity(NotificationFilter.class, pick).setup().get();
        Lists.row(filter.recyclerView, 4).performClick();
        shadowOf(screen).receiveResult(pick, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        Backend.waitUntil("the filtered rows", () -> list(screen, 2) != null);
        // After the fifth filter row is picked, only the two subscribe rows remain, and the
        // toolbar shows the newSubscribers title.
        assertEquals(screen.getString(R.string.newSubscribers), ((TextView) screen.findViewById(R.id.notificationToolBarTitle)).getText().toString());

        // Delete-all asks first. Pressing the dialog's positive button clears the writer's
        // notifications and hides the list.
        screen.onClickNotificationMenu(new RoboMenuItem(R.id.notificationMenuDeleteAll));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the list gone", () -> screen.findViewById(R.id.notificationRV).getVisibility() == View.GONE);
        assertEquals(1, s.notifications.size());   // the one for the fan stays
    }
}
