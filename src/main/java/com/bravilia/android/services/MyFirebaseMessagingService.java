/*
 * Turns incoming Firebase push messages into Android system notifications, according to the user's
 * saved preferences. onMessageReceived first drops everything while the "login_banned" flag is
 * set. It posts a link notification whenever the payload carries "my_url" and a notification body.
 * It then, for logged-in users only, switches on the data field "type" and builds an Intent for
 * the matching screen. showNotification and showMessengerNotification both load the sender's
 * avatar asynchronously with the Universal Image Loader singleton and post only from its
 * callbacks; showUrlNotification posts at once with a fixed id. All three read the sound,
 * vibration and light toggles from the "settings" preferences, and the messenger path also keeps a
 * per-sender message history in "settings_messenger".
 */
package com.bravilia.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.bravilia.android.R;
import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.book.BookView;
import com.bravilia.android.book.ShowAllComments;
import com.bravilia.android.enter.PreloadSplashScreen;
import com.bravilia.android.messenger.Dialog;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.PromotionBook;
import com.bravilia.android.poem.PoemShowAllComments;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.profile.notification.Notification;
import com.bravilia.android.support.BadgeCounters;


/**
 * Firebase messaging service that owns no fields; all state it relies on lives in the "settings"
 * and "settings_messenger" shared preferences, read afresh on each call.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Entry point for every data or notification message delivered to the app. Each payload value
     * is read with getData().get(key), which returns null for a key the sender left out; most
     * branches pass those values on without checking them.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A banned account gets nothing at all, not even the link notification below, because this
        // check wraps the whole method.
        if (!getSharedPreferences("settings",Context.MODE_PRIVATE).getBoolean("login_banned",false)) {

            // The link notification needs both the data field "my_url" and the message's
            // notification part, since its text comes from getNotification().getBody(). It is
            // posted regardless of login state and before, not instead of, the typed notification
            // below.
            if (remoteMessage.getData().get("my_url") != null && remoteMessage.getNotification() != null) {
                showUrlNotification(remoteMessage.getData().get("my_url"),remoteMessage.getNotification().getBody());
            }

            // check is login
            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {

                // check notification type
                if (remoteMessage.getData().get("type") != null) {

                    // Switching on a String uses equals, so the type must match a case label
                    // exactly, including case; unknown types fall through to default and show
                    // nothing.
                    switch (remoteMessage.getData().get("type") ) {

                        // Although default is written first, Java only takes it when no case label
                        // matches, so its position has no effect on the other branches.
                        default:
                            break;

                        // Each per-type toggle defaults to true, so a notification shows unless
                        // the user has switched that type off. This one opens the notification
                        // list screen.
                        case "gift_pro_days":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("gift_pro_days",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notification_body_gift_pro),
                                        remoteMessage.getData().get("url_user"), new Intent(this, Notification.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            // Every case ends in break; without it control would fall into the
                            // next case and post a second notification.
                            break;

                        // A new subscriber opens that user's profile, passing the payload's
                        // "user_id" as a String extra.
                        case "subscribe":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("subscribe",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notification_body_subscriber),
                                        remoteMessage.getData().get("url_user"), new Intent(this, ProfileViewV2.class)
                                                .putExtra("userId", remoteMessage.getData().get("user_id"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // A like on one of the user's books opens the book page. The Book is built
                        // from the parsed "book_id" and the logged-in user's own id, which is
                        // stored as a String and parsed here. Integer.parseInt throws
                        // NumberFormatException on a missing or non-numeric value, and nothing in
                        // this method catches it.
                        case "like":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("like",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notification_body_like) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, BookView.class)
                                                .putExtra("book", new Book(Integer.parseInt(remoteMessage.getData().get("book_id")),Integer.parseInt(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id",""))))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // New comment on a book opens the full comment list, passing "book_id" as
                        // an unparsed String extra.
                        case "new_comment":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("new_comment",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notification_body_new_comment) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, ShowAllComments.class)
                                                .putExtra("bookId", remoteMessage.getData().get("book_id") )
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // A new book opens its page, taking the author from the payload's
                        // "user_id" rather than from the stored own id as the "like" case does.
                        case "new_book":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("new_book",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notification_body_new_book) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, BookView.class)
                                                .putExtra("book", new Book(Integer.parseInt(remoteMessage.getData().get("book_id")),Integer.parseInt(remoteMessage.getData().get("user_id"))))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // A new chapter is handled exactly like a new book: same screen, same
                        // parsed ids, only the body prefix and toggle differ.
                        case "new_chapter":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("new_chapter",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notification_body_new_chapter) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, BookView.class)
                                                .putExtra("book", new Book(Integer.parseInt(remoteMessage.getData().get("book_id")),Integer.parseInt(remoteMessage.getData().get("user_id"))))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // Chat messages go through showMessengerNotification, which stacks
                        // messages per sender instead of posting one notification each.
                        case "new_message":

                            // check settings

                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("new_message", true)) {

                                // check if user not in dialog
                                if (!getSharedPreferences("settings_messenger", Context.MODE_PRIVATE).getString("messenger_in_dialog_user_id", "").equals(remoteMessage.getData().get("from_user_id"))) {

                                    // show notification
                                    showMessengerNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"),
                                            remoteMessage.getData().get("url_user"), remoteMessage.getData().get("from_user_id"), new Intent(this, Dialog.class)
                                                    .putExtra("toUserId", remoteMessage.getData().get("from_user_id"))
                                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            }

                            break;

                        // The text is built from parts, e.g. "claps_count" of "3" gives "+3 ",
                        // then the applause string, the "to" string and the chapter title, each
                        // separated by a space.
                        case "chapter_clap":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("chapter_clap", true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        "+" + remoteMessage.getData().get("claps_count") + " " +
                                                getString(R.string.applause) + " " +
                                                getString(R.string.to) + " " +
                                                remoteMessage.getData().get("chapter_title"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, Notification.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // The generic type has no preference toggle and adds no flags; it always
                        // posts for a logged-in user and opens the splash screen.
                        case "other":

                            showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"),
                                    remoteMessage.getData().get("url_user"), new Intent(this, PreloadSplashScreen.class)
                                            );

                            break;

                        // A reply to the user's comment opens the book's comment list, like
                        // "new_comment" but with its own toggle and text.
                        case "answered_comment":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("answered_comment", true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.notification_body_answered_comment) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, ShowAllComments.class)
                                                .putExtra("bookId", remoteMessage.getData().get("book_id"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // A like on a comment uses ": " rather than a single space between the
                        // fixed string and the payload body.
                        case "book_like_comment":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("book_like_comment", true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.notificationCommentLikeMessage) + ": " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, ShowAllComments.class)
                                                .putExtra("bookId", remoteMessage.getData().get("book_id"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // Moderation approval: the payload's "promotion_content" string is handed
                        // to PromotionBook, and its createIntent decides which screen opens.
                        case "promo_moderation_confirm":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("promo_moderation_confirm", true)) {

                                // Logs the whole data map at error level, so every field of an
                                // approved promotion lands in logcat.
                                Log.e("MODERATION_CONFIRM",remoteMessage.getData().toString());

                                PromotionBook item = new PromotionBook(remoteMessage.getData().get("promotion_content"));


                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.yourMaterialApproved),
                                        remoteMessage.getData().get("url_user"), item.createIntent(this)
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // Moderation rejection, built like approval but with an optional reason
                        // appended to the text.
                        case "promo_moderation_reject":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("promo_moderation_reject", true)) {

                                Log.e("MODERATION_REJECT",remoteMessage.getData().toString());

                                PromotionBook item = new PromotionBook(remoteMessage.getData().get("promotion_content")) ;

                                // The reason stays empty unless PromotionBook yields a comment.
                                // With no comment, the text is the not-approved string followed by
                                // a single trailing space.
                                String reason = "";

                                if (item.getComment() != null) {
                                    reason = getString(R.string.bannedReason) + " " + item.getComment();
                                }

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.yourMaterialNotApproved) + " " + reason,
                                        remoteMessage.getData().get("url_user"), item.createIntent(this)
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // Poem like opens the poem view. Unlike the book case, the ids are passed
                        // as Strings, and the author id is the logged-in user's own stored id,
                        // unparsed.
                        case "poem_like":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("poem_like",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notificationPoemLike) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, PoemView.class)
                                                .putExtra("poemId", remoteMessage.getData().get("book_id") )
                                                .putExtra("poemUserId", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id",""))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // New poem comment opens the poem's comment list, passing the payload body
                        // as the poem title and the user's own id as author.
                        case "poem_new_comment":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("poem_new_comment",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notification_body_new_comment) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, PoemShowAllComments.class)
                                                .putExtra("poemId", remoteMessage.getData().get("book_id"))
                                                .putExtra("poemAuthorId", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id",""))
                                                .putExtra("poemTitle", remoteMessage.getData().get("body"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // A reply to the user's poem comment opens the poem's comment list with
                        // only the poem id.
                        case "poem_answered_comment":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("poem_answered_comment", true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.notification_body_answered_comment) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, PoemShowAllComments.class)
                                                .putExtra("poemId", remoteMessage.getData().get("book_id"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // A new poem opens its view, with the author taken from the payload's
                        // "user_id".
                        case "poem_new":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("poem_new",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.notificationPoemNew) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, PoemView.class)
                                                .putExtra("poemId", remoteMessage.getData().get("book_id"))
                                                .putExtra("poemUserId", remoteMessage.getData().get("user_id"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // A like on a poem comment uses the same text format as the book and blog
                        // comment-like cases.
                        case "poem_like_comment":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("poem_like_comment", true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.notificationCommentLikeMessage) + ": " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, PoemShowAllComments.class)
                                                .putExtra("poemId", remoteMessage.getData().get("book_id"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // Blog like mirrors the poem like: both ids are passed as Strings and the
                        // author is the logged-in user.
                        case "blog_like":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("blog_like",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notificationBlogLike) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, BlogView.class)
                                                .putExtra("blogId", remoteMessage.getData().get("book_id") )
                                                .putExtra("blogUserId", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id",""))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;


                        // New blog comment opens the blog's comment list. The poem and book ids
                        // all arrive in the same "book_id" field.
                        case "blog_new_comment":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("blog_new_comment",true)) {

                                String title = remoteMessage.getData().get("body");

                                // An empty body is replaced by a fixed string, so the text never
                                // ends with the prefix alone. This check runs on the body as
                                // received, before any prefix is added.
                                if (title.isEmpty()) {
                                    title = getString(R.string.notificationToYouBlog);
                                }

                                // show notification
                                showNotification(remoteMessage.getData().get("title"), getString(R.string.notification_body_new_comment) + " " + title,
                                        remoteMessage.getData().get("url_user"), new Intent(this, BlogShowAllComments.class)
                                                .putExtra("blogId", remoteMessage.getData().get("book_id") )
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // A reply to the user's blog comment opens the blog comment list.
                        case "blog_answered_comment":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("blog_answered_comment", true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.notification_body_answered_comment) + " " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, BlogShowAllComments.class)
                                                .putExtra("blogId", remoteMessage.getData().get("book_id"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;


                        // A like on a blog comment also opens the blog comment list.
                        case "blog_like_comment":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("blog_like_comment", true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.notificationCommentLikeMessage) + ": " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, BlogShowAllComments.class)
                                                .putExtra("blogId", remoteMessage.getData().get("book_id"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;

                        // A new blog post opens the blog view with the author from "user_id", and
                        // uses ": " as the separator.
                        case "blog_new":

                            // check settings
                            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("blog_new",true)) {

                                // show notification
                                showNotification(remoteMessage.getData().get("title"),
                                        getString(R.string.notificationPushBlogNew) + ": " + remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("url_user"), new Intent(this, BlogView.class)
                                                .putExtra("blogId", remoteMessage.getData().get("book_id"))
                                                .putExtra("blogUserId", remoteMessage.getData().get("user_id"))
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            break;


                    }
                }
            }
        }
    }

    /**
     * Posts a general notification whose large icon is the image at imageURL. The post happens
     * inside the image loader callbacks, so it happens later and only if loading either fails or
     * completes.
     */
    private void showNotification(String title, final String text, String imageURL, Intent intent) {

        // The stored "counter_notification" plus one becomes both the badge count and the source
        // of this notification's id. This method reads the stored value but does not write it
        // back.
        int currentNumber = getSharedPreferences("settings",MODE_PRIVATE).getInt("counter_notification", 0) + 1;

        BadgeCounters.setNotificationCount(currentNumber);

        // Unescapes literal backslash sequences that arrive as text. A backslash-n pair becomes a
        // space, backslash-quote becomes a quote, backslash-apostrophe becomes an apostrophe, and
        // a doubled backslash becomes one. The order matters: the text "a\\nb" (two backslashes)
        // first loses its second backslash and the n to a space, leaving "a\ b".
        String pushText = text
                .replaceAll("\\\\n", " ")
                .replaceAll("\\\\\"", "\"")
                .replaceAll("\\\\'", "'")
                .replaceAll("\\\\\\\\", "\\\\");

        // Negating the counter keeps these ids negative, e.g. counter 5 gives id -5, apart from
        // messenger ids, which are parsed user ids, and from the fixed link id 999999.
        int id = currentNumber * -1;

        // The same id is the request code. With FLAG_UPDATE_CURRENT, a matching existing
        // PendingIntent has its extras replaced instead of a stale one being reused.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationCompat.Builder notificationBuilder;

        // Android 8.0 and later require a channel. Creating a channel that already exists only
        // updates its name, so the sound, vibration, lights and importance set below stick from
        // the first creation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String name = getString(R.string.notificationToolBarTitle);

            // The builder's channel id must equal the id of the channel created just below, or the
            // notification would not be tied to it.
            notificationBuilder = new NotificationCompat.Builder(this,"notification");

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel("notification", name, importance);

            // Marks the channel sound as a notification sonification, which the system uses to
            // pick the audio stream and volume.
            AudioAttributes soundAttr = new AudioAttributes.Builder().
                    setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage
                    (AudioAttributes.USAGE_NOTIFICATION).build();

            // The sound is addressed as an android.resource URI built from the package name and
            // raw resource id, so it plays from inside the app.
            mChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_short), soundAttr);
            mChannel.enableVibration(true);
            // Pattern values are milliseconds alternating off and on, starting with a delay: wait
            // 100, buzz 200, wait 100, buzz 400, wait 100.
            mChannel.setVibrationPattern(new long[]{100, 200, 100, 400, 100});
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);

            // getSystemService can return null, so every use of the manager here is guarded rather
            // than risking a NullPointerException.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }

        } else {
            // Below Android 8.0 there are no channels, and the sound, vibration and light settings
            // further down are applied per notification instead.
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // BigTextStyle shows the full unescaped text when expanded, while setContentText shows the
        // collapsed line. Auto-cancel removes the notification once it is tapped.
        notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_app_icon_copy_9)
                .setColor(Color.parseColor("#292d34"))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(pushText))
                .setContentTitle(title)
                .setContentText(pushText)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // These three per-notification toggles default to on. On Android 8.0 and later the
        // channel's own settings apply instead, so they mainly affect older versions.
        if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("sound_push",true)) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_short));
        }

        if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("vibration_push",true)) {
            notificationBuilder.setVibrate(new long[]{100, 200, 100, 400, 100});
        }

        // The light blinks blue, 500 ms on and 500 ms off.
        if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("light_push",true)) {
            notificationBuilder.setLights(Color.BLUE, 500, 500);
        }

        // The image loader is a process-wide singleton that may already be set up elsewhere. It is
        // initialised here only when it isn't, since init on an initialised loader does not
        // replace its setup.
        if (!ImageLoader.getInstance().isInited()) {
            // The memory cache is capped at 2 * 1024 * 1024 = 2,097,152 bytes, the disk cache in
            // the app cache directory has no size limit, and RGB_565 takes 2 bytes per pixel
            // instead of 4.
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                    .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this)))
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build()).build());
        }

        // Loads the avatar asynchronously with no view attached. Memory caching is off and disk
        // caching is on, so a repeat sender's avatar can come from disk.
        ImageLoader.getInstance().loadImage(imageURL,new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.ic_no_ava_notification)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build(),
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    // A failed download still posts, using the bundled placeholder as the large
                    // icon, so a broken avatar URL never drops the notification.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_no_ava_notification);
                        notificationBuilder.setLargeIcon(icon);
                        if (notificationManager != null) {
                            notificationManager.notify(id, notificationBuilder.build());
                        }
                    }

                    // The only other path that posts. onLoadingStarted and onLoadingCancelled do
                    // nothing, so a cancelled load shows no notification.
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // If the callback delivers a null bitmap, the same placeholder is decoded
                        // from resources so the large icon is always set.
                        if (loadedImage != null) {
                            notificationBuilder.setLargeIcon(loadedImage);
                        } else {
                            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_no_ava_notification);
                            notificationBuilder.setLargeIcon(icon);
                        }

                        if (notificationManager != null) {
                            // Any failure while building or posting is caught and printed, so it
                            // does not escape into the loader's callback thread.
                            try{
                                notificationManager.notify(id, notificationBuilder.build());
                            }catch (Throwable ignored){
                                ignored.printStackTrace();
                            }
                        }
                    }

                    // Intentionally empty; a cancelled load leaves the notification unposted.
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                } );

    }

    /**
     * Posts a chat notification per sender. Each new message from the same userId replaces the
     * previous notification and shows all messages stored so far for that sender. The whole body
     * sits in one try block that swallows any Throwable.
     */
    private void showMessengerNotification(String title, final String text, String imageURL, String userId, Intent intent) {

        // A failure anywhere, including the parseInt of userId below, is printed by the catch and
        // the method returns without posting. Preference edits already applied by then stay saved.
        try {
            // Uses the same escape rewriting, in the same order, as showNotification.
            String pushText = text
                    .replaceAll("\\\\n", " ")
                    .replaceAll("\\\\\"", "\"")
                    .replaceAll("\\\\'", "'")
                    .replaceAll("\\\\\\\\", "\\\\");

            // save messages to preferences
            SharedPreferences.Editor prefMessenger = getSharedPreferences("settings_messenger", MODE_PRIVATE).edit();
            // History is kept per sender as one String joined by ";;split;;". The first message
            // from a sender stores ";;split;;hi", because the stored default is empty and the
            // separator is always prepended.
            String currentMessages = getSharedPreferences("settings_messenger", MODE_PRIVATE).getString("t_msg_from_notification_id_" + userId,"") + ";;split;;" + pushText;
            // This put, like the counter put below, goes into the same editor and is saved by the
            // single apply() further down.
            prefMessenger.putString("t_msg_from_notification_id_" + userId, currentMessages);

            // Splitting ";;split;;hi;;split;;yo" gives an empty first element, then "hi" and "yo".
            String[] allMessages = currentMessages.split(";;split;;");
            StringBuilder fullText= new StringBuilder();

            // The empty leading element adds nothing and, since the builder is still empty
            // afterwards, no separator. The example above becomes "hi", a blank line, then "yo".
            for (String item : allMessages) {
                if (fullText.length()>0) {
                    fullText.append("\n\n");
                }
                fullText.append(item);
            }

            // Per-sender unread count, read before incrementing. currentCount + 1 is the count
            // including this message.
            int currentCount = getSharedPreferences("settings_messenger", MODE_PRIVATE ).getInt("cm_from_notification_id_" + userId, 0);
            // apply() saves asynchronously and persists both the updated history and the new count
            // in one write.
            prefMessenger.putInt("cm_from_notification_id_" + userId,currentCount+1).apply();

            // The title gains a count only from the second message on. A third message gives
            // "Title (3 " followed by the new-messages string and ")".
            if (currentCount+1 > 1) {
                title = title + " (" + (currentCount+1) + " " + getString(R.string.newMessagesInPush) + ")";
            }

            // messages counter
            int currentNumber = getSharedPreferences("settings",MODE_PRIVATE).getInt("counter_messages", 0) + 1;

            // The stored "counter_messages" plus one becomes the messages badge count; this method
            // does not write that counter back.
            BadgeCounters.setMessagesCount(currentNumber);

            // Using the sender's numeric id as the notification id makes each sender's newer
            // notification replace the older one, which is what lets the history above stand in
            // for a stack.
            int id = Integer.parseInt(userId);

            // With the sender id as request code and FLAG_UPDATE_CURRENT, each sender keeps one
            // PendingIntent, refreshed with the latest extras.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            final NotificationCompat.Builder notificationBuilder;

            // Messenger notifications use their own "messenger" channel with a separate sound. As
            // with the general channel, recreating it after the first time only updates its name.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                String name = getString(R.string.dialogListToolBarTitle);

                notificationBuilder = new NotificationCompat.Builder(this,"messenger");

                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel("messenger", name, importance);

                AudioAttributes soundAttr = new AudioAttributes.Builder().
                        setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage
                        (AudioAttributes.USAGE_NOTIFICATION).build();

                mChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.messenger), soundAttr);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 100, 400, 100});
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.BLUE);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                }

            } else {
                notificationBuilder = new NotificationCompat.Builder(this);
            }

            // The expanded view shows the joined history, while the collapsed line and ticker show
            // only the newest message. setNumber carries the per-sender count, and setGroup places
            // every chat notification in the "messenger" group without a summary.
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_stat_app_icon_copy_9)
                    .setColor(Color.parseColor("#292d34"))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(fullText.toString()))
                    .setContentTitle(title)
                    .setContentText(pushText)
                    .setTicker(pushText)
                    .setAutoCancel(true)
                    .setGroupSummary(false)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setNumber(currentCount+1)
                    .setGroup("messenger")
                    .setContentIntent(pendingIntent);

            // The per-notification sound uses the messenger raw resource, matching the channel
            // sound set above.
            if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("sound_push",true)) {
                notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.messenger));
            }

            if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("vibration_push",true)) {
                notificationBuilder.setVibrate(new long[]{100, 200, 100, 400, 100});
            }

            if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("light_push",true)) {
                notificationBuilder.setLights(Color.BLUE, 500, 500);
            }

            // The loader set up here is configured the same way as in showNotification, so the
            // order in which the two methods first run makes no difference.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                        .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                        .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this)))
                        .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build()).build());
            }

            // Loads the sender's avatar asynchronously. As in showNotification, only the failed
            // and completed callbacks post the notification.
            ImageLoader.getInstance().loadImage(imageURL,new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.ic_no_ava_notification)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565).build(),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        // A failed avatar load posts the notification with the placeholder icon.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_no_ava_notification);
                            notificationBuilder.setLargeIcon(icon);
                            if (notificationManager != null) {
                                notificationManager.notify(id, notificationBuilder.build());
                            }
                        }

                        // A null bitmap falls back to the placeholder. Unlike showNotification,
                        // notify here is not wrapped, so an error would surface in the loader's
                        // callback rather than in the outer catch, which has already exited.
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            if (loadedImage != null) {
                                notificationBuilder.setLargeIcon(loadedImage);
                            } else {
                                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_no_ava_notification);
                                notificationBuilder.setLargeIcon(icon);
                            }

                            if (notificationManager != null) {
                                notificationManager.notify(id, notificationBuilder.build());
                            }
                        }

                        // A cancelled load posts nothing.
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    } );

        } catch (Throwable ignored) {
            // Only the stack trace is printed. The caller in onMessageReceived carries on
            // normally.
            ignored.printStackTrace();
        }


    }

    /**
     * Posts a notification that opens the given URL with ACTION_VIEW, so the system picks the app
     * that handles that URI. It needs no image loading and posts at once. The title is always the
     * app name and the large icon is always the placeholder.
     */
    private void showUrlNotification(String url, String text) {
        // The fixed request code and notification id 999999 mean a newer link notification
        // replaces the one already showing instead of stacking.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this,  999999, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder notificationBuilder;
        // It shares the "notification" channel with showNotification, so both use the channel
        // settings from whichever call created it first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = getString(R.string.notificationToolBarTitle);
            notificationBuilder = new NotificationCompat.Builder(this,"notification");
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("notification", name, importance);
            AudioAttributes soundAttr = new AudioAttributes.Builder().
                    setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage
                    (AudioAttributes.USAGE_NOTIFICATION).build();
            mChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_short), soundAttr);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 100, 400, 100});
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }

        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        // The text is shown as received, without the escape rewriting the other two methods apply.
        notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_app_icon_copy_9)
                .setColor(Color.parseColor("#292d34"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_ava_notification))
                .setContentIntent(pendingIntent);
        // The same three preference toggles as elsewhere, with the same defaults.
        if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("sound_push",true)) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_short));
        }
        if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("vibration_push",true)) {
            notificationBuilder.setVibrate(new long[]{100, 200, 100, 400, 100});
        }
        if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("light_push",true)) {
            notificationBuilder.setLights(Color.BLUE, 500, 500);
        }
        if (notificationManager != null) {
            // Posting is synchronous here, unlike the other two methods, because the large icon is
            // decoded from resources up front.
            notificationManager.notify(999999, notificationBuilder.build());
        }
    }
}
