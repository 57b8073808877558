/*
 * Checks the author's book statistics. The statistics button on the book page appears only for a
 * Pro author. MainStatistics and DetailStatistics then show totals built from the likes, claps,
 * views and reading minutes seeded on the Books fixture. Every number is written into the store
 * before the screens open, so each expected total can be worked out from the setup.
 */
package com.bravilia.android.book.statistics;

import static com.bravilia.android.book.Books.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.book.Books;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStatisticsTest {

    @Rule
    public Books b = new Books();

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** a detail screen opened from a block of the main one, with its rows laid out */
    private static RecyclerView detail(MainStatistics main, int block, int rows) {
        main.findViewById(block).performClick();
        DetailStatistics screen = Robolectric.buildActivity(DetailStatistics.class, Backend.nextScreen(main)).setup().get();
        RecyclerView list = screen.findViewById(R.id.statisticsViewsDetailRv);
        Backend.waitUntil("the detail", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        // Measuring and laying out at a fixed 1000 by 5000 binds the view holders that row()
        // reads; without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    private static String row(RecyclerView list, int position, int id) {
        // Throws if the position has no bound holder, so callers must lay out the list first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void theAuthorSeesTheBooksStatisticsWithPro() {
        // Two likes: the reader and a newly added user.
        b.book.likes.add(b.reader.id);
        b.book.likes.add(b.store.addUser("fan", "fan@example.org", "x").id);
        // Claps total 7 + 3 = 10 across both chapters.
        b.first.claps.put(b.reader.id, 7);
        b.second.claps.put(b.reader.id, 3);
        // Reading minutes total 30 + 5 = 35 from two different users, which gives two active
        // readers.
        b.first.readMinutes.put(b.reader.id, 30);
        b.second.readMinutes.put(b.author.id, 5);
        b.first.views = 4;
        b.book.views = 4;
        logIn(b.author);
        BookView page = open(bookIntent(b.book));
        // Without Pro, the author does not get the button.
        assertEquals(View.GONE, page.findViewById(R.id.bookViewBtnStatistics).getVisibility());

        b.store.setPro(b.author.id);
        // Logs in again so the session carries the Pro status, then reopens the page to pick it
        // up.
        logIn(b.author);
        page = open(bookIntent(b.book));
        page.findViewById(R.id.bookViewBtnStatistics).performClick();
        Intent intent = Backend.nextScreen(page);
        // The book id travels as a string extra.
        assertEquals(String.valueOf(b.book.id), intent.getStringExtra("bookId"));
        MainStatistics main = Robolectric.buildActivity(MainStatistics.class, intent).setup().get();
        Backend.waitUntil("the statistics", () -> text(main, R.id.statisticsTvName).equals("Sea Tales"));
        assertEquals("2", text(main, R.id.statisticsTvCountLikes));
        assertEquals("4", text(main, R.id.statisticsTvCountComments));
        assertEquals("4", text(main, R.id.statisticsTvCountViews));
        assertEquals("10", text(main, R.id.statisticsTvCountClaps));

        RecyclerView readers = main.findViewById(R.id.statisticsRvActiveUsers);
        Backend.waitUntil("the active readers", () -> readers.getAdapter() != null && readers.getAdapter().getItemCount() == 2);
        assertEquals("35 min", text(main, R.id.statisticsTvCountReadTime));

        // Opened only to check that the likes detail loads with its rows.
        detail(main, R.id.statisticsMainLikesBlock, 3);
        RecyclerView claps = detail(main, R.id.statisticsMainClapsBlock, 4);
        assertEquals("The Harbour", row(claps, 1, R.id.statisticsViewsDetailNameItem));
        // Rows 1 and 2 hold the first and second chapter's claps, 7 and 3.
        assertEquals("7", row(claps, 1, R.id.statisticsViewsDetailItemCount));
        assertEquals("3", row(claps, 2, R.id.statisticsViewsDetailItemCount));
    }
}
