/*
 * Tests the chapter reader, ReadBookView, using the Books fixture's seeded book, chapters, reader
 * and comments. read() opens the book page, taps a chapter row, builds the reader from the started
 * intent and waits for the chapter text. The tests then check what the reader writes back. Views,
 * claps and comments go to the Store, and font settings, reading place and reading time go to
 * shared preferences.
 */
package com.bravilia.android.book.readBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.book.Books;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.bravilia.android.book.Books.*;

@RunWith(RobolectricTestRunner.class)
public class ReadBookViewTest {

    @Rule
    public Books b = new Books();

    /** the reader, started from the book page at a chapter (sounds of claps played as 100 ms of nothing) */
    private ActivityController<ReadBookView> read(int chapter) {
        // Gives every sound a 100 ms length so the clap sounds can play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        BookView page = open(bookIntent(b.book));
        ((LinearLayout) page.findViewById(R.id.bookViewContentLlBlockBookChapters)).getChildAt(chapter).performClick();
        Intent intent = Backend.nextScreen(page);
        ActivityController<ReadBookView> reader = Robolectric.buildActivity(ReadBookView.class, intent).setup();
        TextView text = reader.get().findViewById(R.id.readBookViewTvChapterText);
        Backend.waitUntil("the chapter text", () -> text.length() > 0);
        return reader;
    }

    @Test
    public void readsChapterByChapterKeepingPlaceLookViewsAndReadingTime() {
        SharedPreferences prefs = logIn(b.reader);
        ActivityController<ReadBookView> controller = read(1);
        ReadBookView screen = controller.get();
        assertEquals("The Storm", ((TextView) screen.findViewById(R.id.readBookViewTvChapterTitle)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.readBookViewTvChapterText)).getText().toString().startsWith("word word"));
        // Opening the chapter counts one view on the chapter and one on the book.
        Backend.waitUntil("the view counted", () -> b.second.views == 1 && b.book.views == 1);

        screen.findViewById(R.id.readBookViewBtnFontType).performClick();
        screen.findViewById(R.id.readBookViewBtnSize).performClick();
        screen.findViewById(R.id.readBookViewBtnNightDayMode).performClick();
        // Each button was tapped once; the expected values are what one tap gives from the
        // defaults.
        assertEquals("font_type_roboto", prefs.getString("font_type", ""));
        assertEquals(20, prefs.getInt("font_size", 0));
        assertEquals(true, prefs.getBoolean("is_on_night_mode", false));

        // After 51 taps the count stops at 50 and the label reads "MAX", so the stored value below
        // is 50, not 51.
        for (int i = 0; i < 51; i++) screen.findViewById(R.id.readBookViewBtnClap).performClick();
        assertEquals("MAX", ((TextView) screen.findViewById(R.id.readBookViewTvClapMes)).getText().toString());
        // Pausing is what sends the claps and saves the reading place and time.
        controller.pause();
        Backend.waitUntil("the claps stored", () -> b.second.claps.getOrDefault(b.reader.id, 0) == 50);
        // The value stored under "book_id_" plus the book id is 1, the index of the chapter being
        // read.
        assertEquals(1, screen.getSharedPreferences("position_in_books", 0).getInt("book_id_" + b.book.id, -1));
        assertTrue(screen.getSharedPreferences("time_in_book", 0).contains(b.book.id + ":" + b.second.id));

        controller.resume();
        screen.findViewById(R.id.readBookViewBtnPreviousChapter).performClick();
        // From chapter 1, the previous button opens chapter 0.
        assertEquals(0, Backend.nextScreen(screen).getIntExtra("numberChapter", -1));
    }

    @Test
    public void clapsAreStoredOnceWhenTheReaderLeavesTwice() {
        logIn(b.reader);
        ActivityController<ReadBookView> controller = read(1);
        Backend.settle();                               // the chapter's stored claps have come
        for (int i = 0; i < 3; i++) controller.get().findViewById(R.id.readBookViewBtnClap).performClick();
        controller.pause();
        Backend.waitUntil("the claps stored", () -> b.second.claps.getOrDefault(b.reader.id, 0) == 3);
        controller.resume();
        // A second pause after resuming must not send the same three claps again, so after
        // settling the count is still 3, not 6.
        controller.pause();
        Backend.settle();
        assertEquals(3, (int) b.second.claps.getOrDefault(b.reader.id, 0));
    }

    @Test
    public void showsAndTakesTheChaptersComments() {
        // Moves the first two comments onto the first chapter, so that chapter shows exactly two.
        for (Store.Comment c : b.store.commentsOf(b.book.id).subList(0, 2)) c.chapterId = b.first.id;
        logIn(b.reader);
        ReadBookView screen = read(0).get();
        RecyclerView list = screen.findViewById(R.id.readBookViewRvCommentsBlock);
        Backend.waitUntil("the chapter's comments", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        ((EditText) screen.findViewById(R.id.readBookViewEtAddComment)).setText("a fine chapter");
        screen.findViewById(R.id.readBookViewBtnAddComment).performClick();
        Backend.waitUntil("the comment", () -> list.getAdapter().getItemCount() == 3);
        // The new comment comes first in the store's list and is tied to the chapter being read.
        assertEquals(b.first.id, b.store.commentsOf(b.book.id).get(0).chapterId);
        assertEquals("a fine chapter", b.store.commentsOf(b.book.id).get(0).text);
    }
}
