/*
 * Exercises BookView against the stub backend seeded by the Books rule. It covers what the page
 * shows for the seeded book, opening the book from a link straight into a chapter, following the
 * author, liking and bookmarking the book, paging through the likers, the ban redirect, and the
 * editors' choice menu. Each test builds the screen with Robolectric and waits for the server's
 * answer with Backend.waitUntil. It then reads either views or the rule's store objects, whose
 * fields reflect the server's changes by the time they are checked.
 */
package com.bravilia.android.book;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.likelist.WhoLikeList;
import com.bravilia.android.book.readBook.ReadBookView;
import com.bravilia.android.profile.ban.Banned;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BookGenreResolver;

import static com.bravilia.android.book.Books.*;

@RunWith(RobolectricTestRunner.class)
public class BookViewTest {

    /**
     * Books sets up the author, the reader, the book, its chapters and its comments before each
     * test.
     */
    @Rule
    public Books b = new Books();

    @Test
    public void showsTheBookItsChaptersCommentsSimilarBooksAndReadingTime() {
        logIn(b.reader);
        BookView screen = open(bookIntent(b.book));
        assertEquals("Sea Tales", text(screen, R.id.bookViewContentTvNameBook));
        assertEquals("Ann Writer", text(screen, R.id.bookViewContentTvAuthorName));
        // The genre line is the names of genres 1 and 2, which are the seeded ";1;2;", joined by
        // ", ".
        assertEquals(screen.getString(BookGenreResolver.getGenreNameRes("1")) + ", "
                + screen.getString(BookGenreResolver.getGenreNameRes("2")), text(screen, R.id.bookViewContentTvGenreBook));
        assertEquals("4", text(screen, R.id.bookViewContentTvCommentsCounter));
        LinearLayout chapters = screen.findViewById(R.id.bookViewContentLlBlockBookChapters);
        // Only the two chapters marked publish are listed; the Draft chapter is left out.
        assertEquals(2, chapters.getChildCount());
        assertEquals("The Harbour", ((TextView) chapters.getChildAt(0)).getText().toString());
        assertEquals("The Storm", ((TextView) chapters.getChildAt(1)).getText().toString());
        RecyclerView comments = screen.findViewById(R.id.bookViewContentRvCommentsBlock);
        RecyclerView similar = screen.findViewById(R.id.bookViewContentRvSimilarBooks);
        Backend.waitUntil("comments and similar books", () -> comments.getAdapter() != null && similar.getAdapter() != null);
        // The counter shows all four seeded comments, while the page's comment block lists three
        // of them.
        assertEquals(3, comments.getAdapter().getItemCount());
        assertEquals(2, similar.getAdapter().getItemCount());
        // The two published chapters hold 300 and 100 words, and the screen shows 2 min of reading
        // time for them.
        assertEquals("2 min", text(screen, R.id.bookViewContentTvTimeDescription));

        chapters.getChildAt(1).performClick();
        Intent read = Backend.nextScreen(screen);
        assertEquals(ReadBookView.class.getName(), read.getComponent().getClassName());
        // Chapter positions are zero-based, so the second chapter opens the reader at
        // numberChapter 1.
        assertEquals(1, read.getIntExtra("numberChapter", -1));
    }

    @Test
    public void aLinkOpensTheBookBySlugAndStraightAtItsChapter() {
        // A link carries the author's user name and the book slug instead of a Book object, and
        // goReadChapter with a chapter slug makes the screen go straight to reading that chapter.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), BookView.class).putExtra("isFromLink", true)
                .putExtra("bookAuthorUserName", "ann").putExtra("bookSlug", b.book.slug)
                .putExtra("goReadChapter", true).putExtra("goReadChapterSlug", b.second.slug);
        BookView screen = Robolectric.buildActivity(BookView.class, link).setup().get();
        Intent read = Backend.nextScreen(screen);
        assertEquals(1, read.getIntExtra("numberChapter", -1));

        // The same jump by chapter id, passed as a string, resolves to index 0 for the first
        // chapter.
        screen = Robolectric.buildActivity(BookView.class, bookIntent(b.book).putExtra("goReadChapter", true)
                .putExtra("goReadChapterId", String.valueOf(b.first.id))).setup().get();
        assertEquals(0, Backend.nextScreen(screen).getIntExtra("numberChapter", -1));
    }

    @Test
    public void followsLikesAndBookmarksAndListsWhoLiked() {
        logIn(b.reader);
        // Eleven extra likers set the count to 11 before the reader acts, and they also give the
        // likers list a second page after its first ten rows.
        for (int i = 0; i < 11; i++) b.book.likes.add(b.store.addUser("fan" + i, "fan" + i + "@example.org", "x").id);
        BookView screen = open(bookIntent(b.book));
        // click waits until the button is clickable again, so each toggle has reached the store
        // before it is checked.
        click(screen, R.id.bookViewContentBtnAuthorSubscribe);
        assertEquals(true, b.reader.following.contains(b.author.id));
        click(screen, R.id.bookViewContentBtnAuthorSubscribe);
        assertEquals(true, b.reader.following.isEmpty());
        click(screen, R.id.bookViewBtnLikeBook);
        assertEquals("12", text(screen, R.id.bookViewContentTvLikesCounter));
        assertEquals(true, b.book.likes.contains(b.reader.id));
        click(screen, R.id.bookViewBtnLikeBook);
        assertEquals("11", text(screen, R.id.bookViewContentTvLikesCounter));
        click(screen, R.id.bookViewBtnBookmarksBook);
        assertEquals(true, b.book.bookmarks.contains(b.reader.id));
        click(screen, R.id.bookViewBtnBookmarksBook);
        assertEquals(true, b.book.bookmarks.isEmpty());

        screen.findViewById(R.id.bookViewContentRlLikerList).performClick();
        Intent likers = Backend.nextScreen(screen);
        WhoLikeList list = Robolectric.buildActivity(WhoLikeList.class, likers).setup().get();
        RecyclerView rows = list.findViewById(R.id.likeList);
        // The first page holds ten likers, and scrolling to its last row loads the eleventh.
        Backend.waitUntil("a page of likers", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 10);
        rows.scrollToPosition(9);
        Backend.waitUntil("the next page", () -> rows.getAdapter().getItemCount() == 11);

        b.store.ban(b.reader.id, 3, false, "spam");
        // Uses a plain performClick, because a banned reader is sent to Banned and the button is
        // not waited on.
        screen.findViewById(R.id.bookViewContentBtnAuthorSubscribe).performClick();
        assertEquals(Banned.class.getName(), Backend.nextScreen(screen).getComponent().getClassName());
    }

    @Test
    public void anEditorPutsTheBookIntoAndOutOfEditorsChoice() {
        b.reader.editor = true;
        // The editor flag is set both in the store and in the login prefs, and the menu shows the
        // add item only with both set.
        logIn(b.reader).edit().putBoolean("login_is_editor", true).commit();
        BookView screen = open(bookIntent(b.book));
        Menu menu = ((Toolbar) screen.findViewById(R.id.bookViewToolBar)).getMenu();
        MenuItem add = menu.findItem(R.id.bookViewMenuAddEditorsChoice), remove = menu.findItem(R.id.bookViewMenuRemoveEditorsChoice);
        assertEquals(true, add.isVisible());
        menu.performIdentifierAction(R.id.bookViewMenuAddEditorsChoice, 0);
        // The menu item swaps only after the server has answered, so the test polls the visibility
        // of the opposite item.
        Backend.waitUntil("the choice", remove::isVisible);
        assertEquals(true, b.book.editorsChoice);
        menu.performIdentifierAction(R.id.bookViewMenuRemoveEditorsChoice, 0);
        Backend.waitUntil("the choice undone", add::isVisible);
        assertEquals(false, b.book.editorsChoice);
    }
}
