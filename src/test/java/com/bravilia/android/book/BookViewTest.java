package com.bravilia.android.book;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.likelist.WhoLikeList;
import com.bravilia.android.book.readBook.ReadBookView;
import com.bravilia.android.objects.Book;
import com.bravilia.android.profile.ban.Banned;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BookGenreResolver;

@RunWith(RobolectricTestRunner.class)
public class BookViewTest {

    @Rule
    public Backend backend = new Backend();

    Store store;
    Store.User author, reader;
    Store.Work book;
    Store.Chapter first, second;

    /** an author's published book with two chapters (and a draft), four comments and a second book of its genre */
    @Before
    public void publishedBook() {
        store = backend.server.store();
        author = store.addUser("ann", "ann@example.org", "secret123");
        author.firstName = "Ann";
        author.lastName = "Writer";
        reader = store.addUser("reader", "reader@example.org", "secret123");
        book = store.publish(store.addWork("book", author.id, "Sea Tales"));
        book.genres = ";1;2;";
        book.text = "Stories of the sea.";
        first = store.addChapter(book.id, "The Harbour", "<p>" + "word ".repeat(300) + "</p>");
        second = store.addChapter(book.id, "The Storm", "<p>" + "word ".repeat(100) + "</p>");
        store.addChapter(book.id, "Draft", "<p>unseen</p>");
        first.status = second.status = "publish";
        for (String text : new String[]{"one", "two", "three", "four"}) store.addComment(book.id, reader.id, text);
        store.publish(store.addWork("book", author.id, "River Tales")).genres = ";2;";
    }

    static SharedPreferences logIn(Store.User u) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        prefs.edit().putBoolean("is_login", true).putString("id", String.valueOf(u.id)).putString("id2", u.id2)
                .putString("login_username", u.username).putString("login_profit", u.pro ? "1" : "0").commit();
        return prefs;
    }

    static BookView open(Intent intent) {
        BookView screen = Robolectric.buildActivity(BookView.class, intent).setup().get();
        View progress = screen.findViewById(R.id.bookViewRlPb);
        Backend.waitUntil("the book", () -> progress.getVisibility() == View.GONE);
        return screen;
    }

    static Intent bookIntent(Store.Work w) {
        return new Intent(RuntimeEnvironment.getApplication(), BookView.class).putExtra("book", new Book(w.id, w.userId));
    }

    /** clicks a button that the screen makes clickable again once the server has answered */
    static void click(BookView screen, int id) {
        View v = screen.findViewById(id);
        v.performClick();
        Backend.waitUntil("the answer", v::isClickable);
    }

    static String text(BookView screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBookItsChaptersCommentsSimilarBooksAndReadingTime() {
        logIn(reader);
        BookView screen = open(bookIntent(book));
        assertEquals("Sea Tales", text(screen, R.id.bookViewContentTvNameBook));
        assertEquals("Ann Writer", text(screen, R.id.bookViewContentTvAuthorName));
        assertEquals(screen.getString(BookGenreResolver.getGenreNameRes("1")) + ", "
                + screen.getString(BookGenreResolver.getGenreNameRes("2")), text(screen, R.id.bookViewContentTvGenreBook));
        assertEquals("4", text(screen, R.id.bookViewContentTvCommentsCounter));
        LinearLayout chapters = screen.findViewById(R.id.bookViewContentLlBlockBookChapters);
        assertEquals(2, chapters.getChildCount());
        assertEquals("The Harbour", ((TextView) chapters.getChildAt(0)).getText().toString());
        assertEquals("The Storm", ((TextView) chapters.getChildAt(1)).getText().toString());
        RecyclerView comments = screen.findViewById(R.id.bookViewContentRvCommentsBlock);
        RecyclerView similar = screen.findViewById(R.id.bookViewContentRvSimilarBooks);
        Backend.waitUntil("comments and similar books", () -> comments.getAdapter() != null && similar.getAdapter() != null);
        assertEquals(3, comments.getAdapter().getItemCount());
        assertEquals(2, similar.getAdapter().getItemCount());
        assertEquals("2 min", text(screen, R.id.bookViewContentTvTimeDescription));

        chapters.getChildAt(1).performClick();
        Intent read = Backend.nextScreen(screen);
        assertEquals(ReadBookView.class.getName(), read.getComponent().getClassName());
        assertEquals(1, read.getIntExtra("numberChapter", -1));
    }

    @Test
    public void aLinkOpensTheBookBySlugAndStraightAtItsChapter() {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), BookView.class).putExtra("isFromLink", true)
                .putExtra("bookAuthorUserName", "ann").putExtra("bookSlug", book.slug)
                .putExtra("goReadChapter", true).putExtra("goReadChapterSlug", second.slug);
        BookView screen = Robolectric.buildActivity(BookView.class, link).setup().get();
        Intent read = Backend.nextScreen(screen);
        assertEquals(1, read.getIntExtra("numberChapter", -1));

        screen = Robolectric.buildActivity(BookView.class, bookIntent(book).putExtra("goReadChapter", true)
                .putExtra("goReadChapterId", String.valueOf(first.id))).setup().get();
        assertEquals(0, Backend.nextScreen(screen).getIntExtra("numberChapter", -1));
    }

    @Test
    public void followsLikesAndBookmarksAndListsWhoLiked() {
        logIn(reader);
        for (int i = 0; i < 11; i++) book.likes.add(store.addUser("fan" + i, "fan" + i + "@example.org", "x").id);
        BookView screen = open(bookIntent(book));
        click(screen, R.id.bookViewContentBtnAuthorSubscribe);
        assertEquals(true, reader.following.contains(author.id));
        click(screen, R.id.bookViewContentBtnAuthorSubscribe);
        assertEquals(true, reader.following.isEmpty());
        click(screen, R.id.bookViewBtnLikeBook);
        assertEquals("12", text(screen, R.id.bookViewContentTvLikesCounter));
        assertEquals(true, book.likes.contains(reader.id));
        click(screen, R.id.bookViewBtnLikeBook);
        assertEquals("11", text(screen, R.id.bookViewContentTvLikesCounter));
        click(screen, R.id.bookViewBtnBookmarksBook);
        assertEquals(true, book.bookmarks.contains(reader.id));
        click(screen, R.id.bookViewBtnBookmarksBook);
        assertEquals(true, book.bookmarks.isEmpty());

        screen.findViewById(R.id.bookViewContentRlLikerList).performClick();
        Intent likers = Backend.nextScreen(screen);
        WhoLikeList list = Robolectric.buildActivity(WhoLikeList.class, likers).setup().get();
        RecyclerView rows = list.findViewById(R.id.likeList);
        Backend.waitUntil("a page of likers", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 10);
        rows.scrollToPosition(9);
        Backend.waitUntil("the next page", () -> rows.getAdapter().getItemCount() == 11);

        store.ban(reader.id, 3, false, "spam");
        screen.findViewById(R.id.bookViewContentBtnAuthorSubscribe).performClick();
        assertEquals(Banned.class.getName(), Backend.nextScreen(screen).getComponent().getClassName());
    }
}
