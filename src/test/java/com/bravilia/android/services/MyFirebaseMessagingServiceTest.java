/*
 * Robolectric tests of the push messaging service. Each test calls onMessageReceived directly with
 * a RemoteMessage built from a data map, then inspects the shadowed notification manager. Before
 * each test a signed-in reader and a sender, bob, are seeded. Helpers build bob's data map, replay
 * a payload the server was asked to send as Firebase would hand it on, and read a notification's
 * title line and tap intent. The tests cover each notification type's text and target screen,
 * grouping chat messages by sender, silence inside an open chat, link pushes to signed-out users
 * and silence for banned ones.
 */
package com.bravilia.android.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.book.BookView;
import com.bravilia.android.book.ShowAllComments;
import com.bravilia.android.enter.PreloadSplashScreen;
import com.bravilia.android.messenger.Dialog;
import com.bravilia.android.messenger.DialogTest;
import com.bravilia.android.objects.Book;
import com.bravilia.android.poem.PoemShowAllComments;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.profile.ProfileViewV2;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Rule
    public Backend backend = new Backend();

    private MyFirebaseMessagingService service;
    /**
     * Shadow of the service's notification manager, which every test uses to count and fetch
     * posted notifications.
     */
    private ShadowNotificationManager shown;
    private SharedPreferences prefs;
    private Store.User me, bob;

    @Before
    public void signIn() {
        Store store = backend.server.store();
        me = store.addUser("reader", "reader@example.org", "secret123");
        bob = store.addUser("bob", "bob@example.org", "secret123");
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = service.getSharedPreferences("settings", 0);
        // Marks the device as signed in as the reader, using the id2 value the store gave that
        // user.
        prefs.edit().putBoolean("is_login", true).putString("id", String.valueOf(me.id)).putString("id2", me.id2).commit();
    }

    /** the data fields of a push from bob (as the server sends it), handed to the service */
    private void push(String body, String... fields) {
        // Every push from this helper starts with title "bob" and bob's user_id. The fields
        // alternate keys and values and are added afterwards, so they can override these.
        Map<String, String> data = new HashMap<>(Map.of("title", "bob", "user_id", String.valueOf(bob.id)));
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        // body goes to the message constructor rather than into the data map; most calls pass
        // null.
        service.onMessageReceived(new RemoteMessage(data, body));
    }

    /** a push that the server was asked to send, handed to the phone as Firebase hands on its data */
    public static ShadowNotificationManager delivered(Map<String, String> sent) {
        // The copy keeps the server's own keys and adds the names the service reads:
        // type_notification as type, username as title, message_content as body and
        // url_user_avatar as url_user.
        Map<String, String> data = new HashMap<>(sent);
        data.put("type", sent.get("type_notification"));
        data.put("title", sent.get("username"));
        data.put("body", sent.get("message_content"));
        data.put("url_user", sent.get("url_user_avatar"));
        // A fresh service instance is set up on each call, and the shadow of its notification
        // manager is returned.
        MyFirebaseMessagingService phone = Robolectric.setupService(MyFirebaseMessagingService.class);
        phone.onMessageReceived(new RemoteMessage(data, null));
        return shadowOf((NotificationManager) phone.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static String text(Notification n) {
        // Joins title and text as "title: text", the form the cases compare against; a missing
        // part prints as "null".
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static Intent tap(Notification n) {
        // The PendingIntent's saved intent is what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void eachTypeShowsItsTextAndItsTapOpensItsScreen() {
        String bobId = String.valueOf(bob.id), myId = String.valueOf(me.id);
        // Promotion JSON template; its %s slots take the promoted type, the status and the raw
        // comment JSON, either null or a quoted string.
        String promo = "{\"id\":\"3\",\"user_id\":\"" + myId + "\",\"promoted_id\":\"12\",\"promoted_type\":\"%s\",\"status\":\"%s\","
                + "\"promotion_id\":\"1\",\"comment\":%s,\"expire_at\":null}";
        // type, extra fields, the screen, its extra (key=value) and the text shown
        Object[][] cases = {
                {"subscribe", new String[0], ProfileViewV2.class, "userId=" + bobId, "bob: started following you"},
                {"like", new String[]{"body", "My book", "book_id", "10"}, BookView.class, "book=10/" + myId, "bob: liked your book My book"},
                {"new_book", new String[]{"body", "His book", "book_id", "11"}, BookView.class, "book=11/" + bobId, "bob: published a new book His book"},
                {"new_chapter", new String[]{"body", "His book", "book_id", "11"}, BookView.class, "book=11/" + bobId, "bob: published a new chapter His book"},
                {"new_comment", new String[]{"body", "Nice \\\"start\\\"", "book_id", "10"}, ShowAllComments.class, "bookId=10", "bob: commented: Nice \"start\""},
                {"answered_comment", new String[]{"body", "Thanks", "book_id", "10"}, ShowAllComments.class, "bookId=10", "bob: replied to your comment: Thanks"},
                {"book_like_comment", new String[]{"body", "Nice", "book_id", "10"}, ShowAllComments.class, "bookId=10", "bob: liked your comment: Nice"},
                {"chapter_clap", new String[]{"claps_count", "3", "chapter_title", "One"}, com.bravilia.android.profile.notification.Notification.class, null, "bob: +3 applause to One"},
                {"gift_pro_days", new String[0], com.bravilia.android.profile.notification.Notification.class, null, "bob: gave you Pro as a gift"},
                {"promo_moderation_confirm", new String[]{"promotion_content", String.format(promo, "poem", "access", "null")}, PoemView.class, "poemId=12", "bob: Your material was approved"},
                {"promo_moderation_reject", new String[]{"promotion_content", String.format(promo, "book", "reject", "\"blurry cover\"")}, BookView.class, "book=12/" + myId, "bob: Your material was not approved: Reason: blurry cover"},
                {"poem_like", new String[]{"body", "Rain", "book_id", "20"}, PoemView.class, "poemUserId=" + myId, "bob: liked your poem Rain"},
                {"poem_new", new String[]{"body", "Snow", "book_id", "21"}, PoemView.class, "poemUserId=" + bobId, "bob: published a new poem Snow"},
                {"poem_new_comment", new String[]{"body", "Rain", "book_id", "20"}, PoemShowAllComments.class, "poemTitle=Rain", "bob: commented: Rain"},
                {"poem_answered_comment", new String[]{"body", "Yes", "book_id", "20"}, PoemShowAllComments.class, "poemId=20", "bob: replied to your comment: Yes"},
                {"poem_like_comment", new String[]{"body", "Yes", "book_id", "20"}, PoemShowAllComments.class, "poemId=20", "bob: liked your comment: Yes"},
                {"blog_like", new String[]{"body", "Trip", "book_id", "30"}, BlogView.class, "blogUserId=" + myId, "bob: liked your blog Trip"},
                {"blog_new", new String[]{"body", "Walk", "book_id", "31"}, BlogView.class, "blogUserId=" + bobId, "bob: New blog: Walk"},
                {"blog_new_comment", new String[]{"body", "", "book_id", "30"}, BlogShowAllComments.class, "blogId=30", "bob: commented: Comment on your blog"},
                {"blog_answered_comment", new String[]{"body", "Ok", "book_id", "30"}, BlogShowAllComments.class, "blogId=30", "bob: replied to your comment: Ok"},
                {"blog_like_comment", new String[]{"body", "Ok", "book_id", "30"}, BlogShowAllComments.class, "blogId=30", "bob: liked your comment: Ok"},
                {"other", new String[]{"body", "News"}, PreloadSplashScreen.class, null, "bob: News"},
        };
        // An unknown type posts nothing, so the counts below cover only the listed cases.
        push(null, "type", "no_such_type");
        assertEquals(0, shown.size());
        for (int i = 0; i < cases.length; i++) {
            String[] fields = (String[]) cases[i][1];
            // Prepends the type pair to the case's own fields. For the like case this gives type,
            // like, body, My book, book_id, 10.
            String[] all = new String[fields.length + 2];
            all[0] = "type";
            all[1] = (String) cases[i][0];
            System.arraycopy(fields, 0, all, 2, fields.length);
            push(null, all);
            // each one a notification of its own, numbered by the badge counter
            Notification n = shown.getNotification(-(i + 1));
            // Each assertion message starts with the type, so a failure names its case.
            assertEquals(cases[i][0] + " text", cases[i][4], text(n));
            assertEquals("notification", n.getChannelId());
            Intent opens = tap(n);
            assertEquals(cases[i][0] + " screen", ((Class<?>) cases[i][2]).getName(), opens.getComponent().getClassName());
            if (cases[i][3] != null) {
                // Splits "key=value". For the key book, the parcelable Book is compared as
                // id/userId: a like carries the reader's id as owner, a new book carries bob's.
                String[] extra = ((String) cases[i][3]).split("=");
                Book book = extra[0].equals("book") ? opens.getParcelableExtra("book") : null;
                assertEquals(cases[i][0] + " extra", extra[1], book != null ? book.getId() + "/" + book.getUserId() : opens.getStringExtra(extra[0]));
            }
        }
        // One notification per case with none replaced. The badge counter equals the case count,
        // so the unknown type did not raise it.
        assertEquals(cases.length, shown.size());
        assertEquals(cases.length, prefs.getInt("counter_notification", 0));

        // from Android O on, the channel carries the sound, vibration and light
        NotificationChannel channel = ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("notification");
        // The channel's sound URI is built from the package name and the raw resource id.
        assertEquals("android.resource://com.bravilia.android/" + R.raw.notification_short, channel.getSound().toString());
        assertEquals(Color.BLUE, channel.getLightColor());
    }

    @Test
    public void messagesGroupBySenderButNotInsideTheOpenChat() {
        String bobId = String.valueOf(bob.id);
        push(null, "type", "new_message", "from_user_id", bobId, "body", "hi");
        push(null, "type", "new_message", "from_user_id", bobId, "body", "how are you?");
        // Chat notifications use the sender's id as notification id, so bob's second message
        // updates the same notification. Its title counts the messages, and its big text joins the
        // bodies with a blank line.
        Notification n = shown.getNotification(bob.id);
        assertEquals(1, shown.size());
        assertEquals("messenger", n.getChannelId());
        assertEquals("bob (2 new messages): how are you?", text(n));
        assertEquals("hi\n\nhow are you?", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Dialog.class.getName(), tap(n).getComponent().getClassName());
        assertEquals(bobId, tap(n).getStringExtra("toUserId"));
        // counter_messages goes up by one for each received chat message.
        assertEquals(2, prefs.getInt("counter_messages", 0));

        // opening the chat with bob clears his messages, and inside it his next message posts nothing
        ActivityController<Dialog> chat = DialogTest.open(bob);
        // The clearing happens as the chat opens, so this waits until both the notification and
        // the message counter reach zero.
        Backend.waitUntil("the chat's messages cleared", () -> shown.size() == 0 && prefs.getInt("counter_messages", 0) == 0);
        push(null, "type", "new_message", "from_user_id", bobId, "body", "still there?");
        // While bob's chat is open, his message posts no notification.
        assertEquals(0, shown.size());
        chat.pause().stop().destroy();
        push(null, "type", "new_message", "from_user_id", bobId, "body", "hello?");
        // After the chat is destroyed bob's messages notify again, and the title has no message
        // count.
        assertEquals("bob: hello?", text(shown.getNotification(bob.id)));
    }

    @Test
    public void linkPushesReachTheLoggedOutAndNothingReachesTheBanned() {
        prefs.edit().putBoolean("is_login", false).commit();
        // Signed out, a push carrying my_url is still shown, as a link notification.
        push("A new poem contest", "type", "like", "book_id", "10", "my_url", "https://www.bravilia.com/bob/poem/rain-4");
        assertEquals(1, shown.size());
        // Link pushes use the fixed id 999999 and the title "Bravilia" with the push body,
        // whatever the type and bob's title.
        Notification n = shown.getNotification(999999);
        assertEquals("Bravilia: A new poem contest", text(n));
        // Tapping opens the URL itself through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, tap(n).getAction());
        assertEquals("https://www.bravilia.com/bob/poem/rain-4", tap(n).getDataString());

        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Cancelling first leaves nothing shown, so the next assertion sees only the new push.
        // With login_banned set, even a link push posts nothing.
        prefs.edit().putBoolean("is_login", true).putBoolean("login_banned", true).commit();
        push("A new poem contest", "type", "other", "body", "News", "my_url", "https://www.bravilia.com/bob");
        assertEquals(0, shown.size());
    }
}
