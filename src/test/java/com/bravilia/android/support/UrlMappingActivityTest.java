/*
 * Tests that web links reach UrlMappingActivity alone and that each path form then leads to the
 * expected screen with the expected extras. The open helper resolves a browsable VIEW intent
 * against the app's manifest, requires exactly one match, and runs the activity through setup. The
 * opens helper reduces the screen that follows to a short class name plus the extras sorted by
 * key. The test seeds one author with a published book, chapter, poem and blog. It checks the
 * links while logged out, then with login preferences written, then after the reader is banned.
 */
package com.bravilia.android.support;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.profile.ban.Banned;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Robolectric loads the app's manifest, so queryIntentActivities matches the real intent filters.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlMappingActivityTest {

    @Rule
    public Backend backend = new Backend();

    /** a link opened as a phone opens it: the VIEW intent goes to the one screen the manifest's filter names */
    public static UrlMappingActivity open(String link) {
        // Only filters that declare CATEGORY_BROWSABLE match an intent carrying it, as a link
        // opened from a browser does.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        // The link is the failure message, so a failing case shows which link matched zero or
        // several activities.
        assertEquals(link, 1, found.size());
        assertEquals(UrlMappingActivity.class.getName(), found.get(0).activityInfo.name);
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(UrlMappingActivity.class, view).setup().get();
    }

    /** the screen a link opens, with its extras in key order */
    private static String opens(String link) {
        Intent next = Backend.nextScreen(open(link));
        // getShortClassName drops the package prefix, giving names such as ".poem.PoemView".
        StringBuilder s = new StringBuilder(next.getComponent().getShortClassName());
        if (next.getExtras() != null) {
            // Sorting the keys fixes the order, for example "bookAuthorUserName=alice bookSlug=…
            // isFromLink=true", whatever order the Bundle iterates in.
            new java.util.TreeSet<>(next.getExtras().keySet()).forEach(k -> s.append(' ').append(k).append('=').append(next.getExtras().get(k)));
        }
        return s.toString();
    }

    @Test
    public void eachPathFormOpensItsScreenOnceTheSessionIsChecked() {
        Store store = backend.server.store();
        Store.User alice = store.addUser("alice", "alice@example.org", "secret123");
        Store.Work book = store.publish(store.addWork("book", alice.id, "Long Road"));
        Store.Chapter chapter = store.addChapter(book.id, "First Step", "text");
        Store.Work poem = store.publish(store.addWork("poem", alice.id, "Rain"));
        Store.Work blog = store.publish(store.addWork("blog", alice.id, "Trip"));
        String site = "https://www.bravilia.com/";

        // A host without www and a capitalised user name still open the profile, and the extra
        // holds the lowercase name.
        assertEquals(".profile.ProfileViewV2 userName=alice", opens("https://bravilia.com/Alice"));
        // The slug is sent upper-cased, yet the expected extra holds the stored slug.
        assertEquals(".book.BookView bookAuthorUserName=alice bookSlug=" + book.slug + " isFromLink=true",
                opens(site + "alice/book/" + book.slug.toUpperCase()));
        assertEquals(".book.BookView bookAuthorUserName=alice bookSlug=" + book.slug + " goReadChapter=true goReadChapterSlug="
                + chapter.slug + " isFromLink=true", opens(site + "alice/book/" + book.slug + "/" + chapter.slug));
        assertEquals(".poem.PoemView poemAuthorUserName=alice poemSlug=" + poem.slug, opens(site + "alice/poem/" + poem.slug));
        assertEquals(".blog.BlogView blogAuthorUserName=alice blogSlug=" + blog.slug, opens(site + "alice/blog/" + blog.slug));
        // An unknown kind of work in the path leads to the error screen.
        assertEquals(".support.ErrorActivity", opens(site + "alice/song/" + poem.slug));
        // A verification link opened while logged out lands on the home page.
        assertEquals(".home.HomePage", opens(site + "email/verify/x1"));

        // logged in: the target opens once the server has confirmed the session
        Store.User reader = store.addUser("reader", "reader@example.org", "secret123");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        // commit writes the preferences synchronously, so the activity started next reads the
        // login state.
        prefs.edit().putBoolean("is_login", true).putString("id", String.valueOf(reader.id)).putString("id2", reader.id2)
                .putBoolean("login_need_verification_email", true).commit();
        // The same verification link now opens the verification screen and passes the whole link
        // on.
        assertEquals(".registration.VerificationEmail verificationUri=" + site + "email/verify/x1", opens(site + "email/verify/x1"));
        assertEquals(PoemView.class.getName(), Backend.nextScreen(open(site + "alice/poem/" + poem.slug)).getComponent().getClassName());
        store.ban(reader.id, 3, false, "spam");
        // The stored preferences are unchanged, so the switch to Banned comes from the server's
        // answer after the ban.
        assertEquals(Banned.class.getName(), Backend.nextScreen(open(site + "alice/poem/" + poem.slug)).getComponent().getClassName());
    }
}
