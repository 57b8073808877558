/*
 * Tests offline saving through the Books rule, which supplies the store, a reader, a book and its
 * first chapter, along with the statically imported logIn, open and bookIntent helpers. A reader
 * without pro who taps save is sent to the pro description screen. After the store marks the
 * reader pro, two saves appear in the saved list, and opening "Sea Tales" shows its author and
 * chapter text. Deleting it from the saved view leaves one entry in the list.
 */
package com.bravilia.android.profile.downloaded;

import static com.bravilia.android.book.Books.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.book.Books;
import com.bravilia.android.book.readBook.ReadBookView;
import com.bravilia.android.objects.Book;
import com.bravilia.android.profile.good.DescriptionPlay;
import com.bravilia.android.support.BookCacheDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedListTest {

    @Rule
    public Books b = new Books();

    /**
     * Clicks save, then polls the local BookCacheDatabase for the id of the book in the page's
     * intent, opening and closing the database on each poll.
     */
    private void save(BookView page) {
        page.findViewById(R.id.bookViewBtnSaveBook).performClick();
        Backend.waitUntil("the saved copy", () -> {
            BookCacheDatabase db = new BookCacheDatabase(page);
            boolean saved = db.isBookSaved(String.valueOf(((Book) page.getIntent().getParcelableExtra("book")).getBookId()));
            db.close();
            return saved;
        });
    }

    @Test
    public void savesBooksForProReadsThemOfflineAndDeletesThem() {
        logIn(b.reader);
        BookView page = open(bookIntent(b.book));
        page.findViewById(R.id.bookViewBtnSaveBook).performClick();
        assertEquals(DescriptionPlay.class.getName(), Backend.nextScreen(page).getComponent().getClassName());

        b.store.setPro(b.reader.id);
        // The reader logs in again after the store marks them pro, and the save that follows is
        // expected to store a copy.
        logIn(b.reader);
        save(open(bookIntent(b.book)));
        b.store.addChapter(b.store.works("book").get(0).id, "Rapids", "<p>fast water</p>").status = "publish";
        save(open(bookIntent(b.store.works("book").get(0))));
        // The chapter is changed online after both saves, yet the reader below still expects text
        // starting with "word word".
        b.first.content = "<p>changed online</p>";

        ActivityController<SavedList> listController = Robolectric.buildActivity(SavedList.class).setup();
        RecyclerView list = listController.get().findViewById(R.id.savedListRv);
        assertEquals(2, list.getAdapter().getItemCount());
        // Measuring and laying out the list creates view holders for both positions, which
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        RecyclerView.ViewHolder sea = null;
        // The row order is not assumed, so "Sea Tales" is found by its title.
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (((TextView) row.itemView.findViewById(R.id.downloadedListViewTvBooksListName)).getText().toString().equals("Sea Tales")) sea = row;
        }
        sea.itemView.performClick();
        // Robolectric does not launch the next activity itself, so the test builds it from the
        // intent the click produced.
        SavedBookView saved = Robolectric.buildActivity(SavedBookView.class, Backend.nextScreen(listController.get())).setup().get();
        assertEquals("Ann Writer", ((TextView) saved.findViewById(R.id.savedBookViewTvAuthorName)).getText().toString());
        saved.findViewById(R.id.savedBookViewBtnRead).performClick();
        ReadBookView reader = Robolectric.buildActivity(ReadBookView.class, Backend.nextScreen(saved)).setup().get();
        TextView text = reader.findViewById(R.id.readBookViewTvChapterText);
        Backend.waitUntil("the saved chapter", () -> text.length() > 0);
        assertTrue(text.getText().toString().startsWith("word word"));

        ((Toolbar) saved.findViewById(R.id.savedBookViewToolBar)).getMenu().performIdentifierAction(R.id.savedBookViewBtnDeleteBook, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the deletion", saved::isFinishing);
        // Stepping back through restart brings the list screen to the front again, and one saved
        // book should be left.
        listController.pause().stop().restart();
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
