/*
 * Robolectric tests of the blog post screen against the stub backend. posts seeds two published
 * posts, which the comments tests reuse too. open starts BlogView with the post and author ids and
 * waits until a title is shown. The first test checks a logged-in reader's view: the shown fields,
 * a like toggled twice, a bookmark, and the intents to the comments and the author profile. The
 * second opens a post from a web link as a guest and checks that a like is refused.
 */
package com.bravilia.android.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.UrlMappingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlogViewTest {

    @Rule
    public Backend backend = new Backend();

    /** the session the app keeps after logging in (UserAccount.save) */
    public static void logIn(Store.User u) {
        LoggedIn.as(u);
    }

    /** two posts of "Ann Lee", the second with genres, an image, a like and two comments */
    public static Store.Work[] posts(Store store) {
        // Three users are added in order: the author, another user, and, in the tests themselves,
        // the reader.
        Store.User author = store.addUser("ann", "ann@example.org", "secret123");
        author.firstName = "Ann";
        author.lastName = "Lee";
        Store.User other = store.addUser("bob", "bob@example.org", "secret123");
        Store.Work first = store.publish(store.addWork("blog", author.id, "First post"));
        first.text = "Hello";
        Store.Work second = store.publish(store.addWork("blog", author.id, "Second post"));
        second.text = "On writing";
        // Genre ids are stored semicolon-delimited; ";2;5;" is shown as "Blog genre 2, Blog genre
        // 5".
        second.genres = ";2;5;";
        second.lang = "1";
        // A post with an attach shows the image view; the first post has none, and its image view
        // is gone.
        second.attach = "pic.jpg";
        second.likes.add(other.id);
        // Comments are added oldest first, so "Thanks" is the newest.
        store.addComment(second.id, other.id, "Nice one");
        store.addComment(second.id, author.id, "Thanks");
        return new Store.Work[]{first, second};
    }

    public static String text(BlogView v, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static BlogView open(Store.Work post) {
        BlogView v = Robolectric.buildActivity(BlogView.class, new Intent(RuntimeEnvironment.getApplication(), BlogView.class)
                .putExtra("blogId", String.valueOf(post.id)).putExtra("blogUserId", String.valueOf(post.userId))).setup().get();
        // A non-empty title is the sign that the post has been loaded.
        Backend.waitUntil("the post", () -> !text(v, R.id.blogViewTvTitle).isEmpty());
        return v;
    }

    @Test
    public void showsAPostAndTheReaderLikesBookmarksAndOpensCommentsAndAuthor() {
        Store store = backend.server.store();
        Store.Work post = posts(store)[1];
        Store.User reader = store.addUser("reader", "reader@example.org", "secret123");
        logIn(reader);
        BlogView v = open(post);

        assertEquals("Second post", text(v, R.id.blogViewTvTitle));
        assertEquals("On writing", text(v, R.id.blogViewTvText));
        assertEquals("Ann Lee", text(v, R.id.blogViewTvAuthorName));
        assertEquals("Blog genre 2, Blog genre 5", text(v, R.id.blogViewTvGenres));
        // 1 like from the other user, 2 comments, and 1 view, which opening the screen as the
        // reader counts.
        assertEquals("1", text(v, R.id.blogViewTvLike));
        assertEquals("2", text(v, R.id.blogViewTvComment));
        assertEquals("1", text(v, R.id.blogViewTvViews));
        assertEquals(View.VISIBLE, v.findViewById(R.id.blogViewIvImage).getVisibility());
        // The edit button is hidden because the reader is not the author.
        assertEquals(View.GONE, v.findViewById(R.id.blogViewBtnEdit).getVisibility());

        v.findViewById(R.id.blogViewIvLike).performClick();
        // The count goes to 2 at once on the click, before the store records the like.
        assertEquals("2", text(v, R.id.blogViewTvLike));
        Backend.waitUntil("the like", () -> post.likes.contains(reader.id));
        // A second click undoes the like, and the count returns to 1.
        v.findViewById(R.id.blogViewIvLike).performClick();
        Backend.waitUntil("the like undone", () -> !post.likes.contains(reader.id));
        assertEquals("1", text(v, R.id.blogViewTvLike));
        v.findViewById(R.id.blogViewIvBookmark).performClick();
        Backend.waitUntil("the bookmark", () -> post.bookmarks.contains(reader.id));

        v.findViewById(R.id.blogViewIvComment).performClick();
        Intent comments = Backend.nextScreen(v);
        assertEquals(BlogShowAllComments.class.getName(), comments.getComponent().getClassName());
        // The comments screen receives the post id, the author's id under blogAuthorId, and the
        // title.
        assertEquals(String.valueOf(post.id), comments.getStringExtra("blogId"));
        assertEquals(String.valueOf(post.userId), comments.getStringExtra("blogAuthorId"));
        assertEquals("Second post", comments.getStringExtra("blogTitle"));
        v.findViewById(R.id.blogViewRlAuthor).performClick();
        Intent author = Backend.nextScreen(v);
        assertEquals(ProfileViewV2.class.getName(), author.getComponent().getClassName());
        assertEquals(String.valueOf(post.userId), author.getStringExtra("userId"));
        // The bookmark stays and the view count is still 1 after both screens were started.
        assertTrue(post.bookmarks.contains(reader.id) && post.views == 1);
    }

    @Test
    public void aLinkOpensThePostForAGuestWhoCannotLikeIt() {
        Store store = backend.server.store();
        Store.Work post = posts(store)[0];
        // The link's path carries the author's username and the post's slug; UrlMappingActivity
        // resolves it and starts BlogView, which nextScreen waits for.
        UrlMappingActivity link = Robolectric.buildActivity(UrlMappingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bravilia.com/ann/blog/" + post.slug))).setup().get();
        BlogView v = Robolectric.buildActivity(BlogView.class, Backend.nextScreen(link)).setup().get();
        Backend.waitUntil("the post", () -> text(v, R.id.blogViewTvTitle).equals("First post"));
        assertEquals("Hello", text(v, R.id.blogViewTvText));
        assertEquals(View.GONE, v.findViewById(R.id.blogViewIvImage).getVisibility());

        v.findViewById(R.id.blogViewIvLike).performClick();
        // The guest's like click shows a snackbar; the test waits until its text view exists.
        Backend.waitUntil("the login hint", () -> v.findViewById(R.id.snackbar_text) != null);
        assertEquals(v.getString(R.string.notLoginError), text(v, R.id.snackbar_text));
        // The refused like never reaches the store.
        assertTrue(post.likes.isEmpty());
    }
}
