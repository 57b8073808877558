/*
 * Exercises the chapter list screen, EditChapters, against the fake backend's Store. open() seeds
 * a work with two chapters and starts the screen the way CreateBook would. Its helpers read the
 * rows on screen and the chapters in the store, so each test can compare the two after every
 * action. Row actions go through the long-press dialog, whose item index picks the action.
 * Follow-up screens are built from the intent the list started. EditBlockV3Test reuses open() by
 * creating this class and assigning its backend.
 */
package com.bravilia.android.book.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.create.CreateBook;
import com.bravilia.android.book.create.CreateBookTest;
import com.bravilia.android.objects.Book;
import com.bravilia.android.profile.Lists;
import com.bravilia.android.profile.promo.book.Choice;
import com.zentato.ChipsInput;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditChaptersTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Set by open(); the tests and stored() read the seeded records through these fields.
     */
    Store store;
    Store.Work work;

    /** a writer's unpublished book with chapters One (published) and Two, opened as CreateBook opens it */
    ActivityController<EditChapters> open() {
        store = backend.server.store();
        // The work belongs to the user that signIn logs in, so the screen treats the current user
        // as its writer.
        work = store.addWork("book", CreateBookTest.signIn(backend).id, "The Long Road");
        // Only the first chapter is published; the second keeps the store's default, which
        // stored() later reports as "unpublish".
        store.addChapter(work.id, "One", "<p>first</p>").status = "publish";
        store.addChapter(work.id, "Two", "<p>second</p>");
        // Built by hand with the values of the seeded work and handed to the screen as the "book"
        // extra.
        Book book = new Book(work.id, work.userId, work.title, "writer", "writer", null, null);
        book.setPublishStatus("unpublish");
        book.setDownloadUrl("null");
        book.setWorkStatus("In progress");
        book.setAgeStatus("18+");
        book.setGenres(";2;");
        ActivityController<EditChapters> c = Robolectric.buildActivity(EditChapters.class,
                new Intent().putExtra("book", book)).setup();
        // Returning only after both rows are on screen lets tests act on rows right away.
        rowsShown(c.get(), "One", "Two");
        return c;
    }

    static void rowsShown(EditChapters screen, String... names) {
        // Polls until the visible row names match exactly and in order, so a missing, extra or
        // unbound row keeps it waiting.
        Backend.waitUntil("chapters " + String.join(", ", names), () -> names(screen).equals(List.of(names)));
    }

    static List<String> names(EditChapters screen) {
        RecyclerView rows = screen.findViewById(R.id.editChaptersRvChaptersList);
        List<String> l = new ArrayList<>();
        // The adapter may be absent before the first load, and then the list comes back empty.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);   // null until the list is laid out anew
            // A null name stands for a row not yet bound, which makes the comparison in rowsShown
            // fail and retry.
            l.add(row == null ? null : ((TextView) row.itemView.findViewById(R.id.editChaptersItemTvNameChapter)).getText().toString());
        }
        return l;
    }

    /** long-presses the row and picks the menu's item */
    static void rowMenu(EditChapters screen, int row, int item) {
        RecyclerView rows = screen.findViewById(R.id.editChaptersRvChaptersList);
        // The long press on the row's first block opens the row's action dialog, whose list the
        // next line clicks.
        Lists.row(rows, row).findViewById(R.id.editChaptersItemOneBlock).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    List<String> stored() {
        List<String> l = new ArrayList<>();
        // Entries keep store order, so comparisons also check chapter order; an entry looks like
        // "Two:unpublish".
        store.chaptersOf(work.id).forEach(c -> l.add(c.title + ":" + c.status));
        return l;
    }

    @Test
    public void addsReordersPublishesRenamesAndDeletesChapters() {
        ActivityController<EditChapters> c = open();
        EditChapters screen = c.get();

        screen.findViewById(R.id.editChaptersBtnAdd).performClick();
        ((EditText) screen.findViewById(R.id.editChaptersEtNewChapter)).setText("Three");
        // Turning the switch on makes the new chapter published at creation, as the stored list
        // then shows.
        screen.findViewById(R.id.editChaptersSwitchPublishStatus).performClick();
        screen.findViewById(R.id.editChaptersBtnSave).performClick();
        rowsShown(screen, "One", "Two", "Three");
        assertEquals(List.of("One:publish", "Two:unpublish", "Three:publish"), stored());

        // Moves the third row to index 0 in the adapter; the new order is expected to reach the
        // store only after onDragFinished.
        screen.chapterAdapter.onItemMove(2, 0);        // what dragging row 3 to the top does
        screen.chapterAdapter.onDragFinished();
        Backend.waitUntil("the new order", () -> stored().equals(List.of("Three:publish", "One:publish", "Two:unpublish")));

        // After the move "Two" sits at row 2, and item 2 is the publish action.
        rowMenu(screen, 2, 2);                          // publish "Two"
        Backend.waitUntil("Two published", () -> stored().get(2).equals("Two:publish"));

        // "One" sits at row 1, and item 1 opens the rename screen.
        rowMenu(screen, 1, 1);                          // rename "One"
        Intent toRename = Backend.nextScreen(screen);
        assertEquals("One", toRename.getStringExtra("chapter_title"));
        EditChapterName rename = Robolectric.buildActivity(EditChapterName.class, toRename).setup().get();
        ((EditText) rename.findViewById(R.id.editChapterNameEtTitle)).setText("Chapter One");
        rename.findViewById(R.id.editChapterNameBtnSave).performClick();
        Backend.waitUntil("the rename", rename::isFinishing);
        // Cycles the list through its lifecycle so it reloads the chapters and shows the new name.
        c.pause().stop().restart().start().resume();    // back on the list, which reloads
        rowsShown(screen, "Three", "Chapter One", "Two");

        // Item 3 asks for deletion, which the dialog's positive button confirms below.
        rowMenu(screen, 0, 3);                          // delete "Three"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rowsShown(screen, "Chapter One", "Two");
        // "Three" is gone, and both remaining chapters were published by earlier steps.
        assertEquals(List.of("Chapter One:publish", "Two:publish"), stored());
    }

    @Test
    public void editsTheBookSettingsAndPublishesIt() {
        EditChapters screen = open().get();
        // Set on the store record after the list opened, so the settings screen must fetch these
        // values from the backend rather than from the list's Book.
        work.lang = "23";
        work.copyright = "public";
        work.tags = "[\"#road\",\"#sea\"]";
        ((Toolbar) screen.findViewById(R.id.editChaptersToolBar)).getMenu().performIdentifierAction(R.id.editChaptersMenuSettingBook, 0);
        Intent toSettings = Backend.nextScreen(screen);
        CreateBook settings = Robolectric.buildActivity(CreateBook.class, toSettings).setup().get();
        ChipsInput tags = settings.findViewById(R.id.tagsChipsInput);
        // Two chips match the two tags in the JSON array above.
        Backend.waitUntil("the book's tags", () -> tags.getSelectedChipList().size() == 2);
        assertEquals("Deutsch", ((TextView) settings.findViewById(R.id.createBookEtLanguage)).getText().toString());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.createBookSpinnerCopyright)).getSelectedItemPosition());
        // The Book's age "18+" is expected to tick the age limit box.
        assertTrue(((CheckBox) settings.findViewById(R.id.createBookCbLimitAge)).isChecked());

        ((EditText) settings.findViewById(R.id.createBookEtTitleBook)).setText("The Longer Road");
        ((Spinner) settings.findViewById(R.id.editBookSpinnerStatusPublish)).setSelection(1);
        settings.findViewById(R.id.settingBookBtnSave).performClick();
        Backend.waitUntil("the saved settings", settings::isFinishing);
        // The title and status change, while genres and tags, left untouched in the form, must be
        // saved unchanged.
        assertEquals("The Longer Road", work.title);
        assertEquals("publish", work.status);
        assertEquals(";2;", work.genres);
        assertEquals("[\"#road\",\"#sea\"]", work.tags);
        // Delivers the settings result to the list, which updates its header from it.
        shadowOf(screen).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals("The Longer Road", ((TextView) screen.findViewById(R.id.editChaptersTvTitleBook)).getText().toString());
        assertEquals(screen.getString(R.string.bookViewContentTextPublish), ((TextView) screen.findViewById(R.id.editChaptersTvPublishStatus)).getText().toString());
    }

    @Test
    public void publishesUnpublishesAndDeletesTheBook() {
        EditChapters screen = open().get();
        Toolbar bar = screen.findViewById(R.id.editChaptersToolBar);

        bar.getMenu().performIdentifierAction(R.id.editChaptersMenuPublishBook, 0);
        // Publishing moves straight to the Choice screen, and the store already shows the work as
        // published.
        assertEquals(Choice.class.getName(), Backend.nextScreen(screen).getComponent().getClassName());
        assertEquals("publish", work.status);
        // Once the book is published, the menu offers the unpublish action.
        assertTrue(bar.getMenu().findItem(R.id.editChaptersMenuNoPublishBook).isVisible());

        bar.getMenu().performIdentifierAction(R.id.editChaptersMenuNoPublishBook, 0);
        Backend.waitUntil("the book unpublished", () -> work.status.equals("unpublish"));

        bar.getMenu().performIdentifierAction(R.id.editChaptersMenuDeleteBook, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the book deleted", screen::isFinishing);
        // After deleting, the list finishes with this result code for its caller.
        assertEquals(786, shadowOf(screen).getResultCode());
        assertNull(store.work("book", String.valueOf(work.id)));
        // Deleting the work also removes its chapters.
        assertTrue(store.chaptersOf(work.id).isEmpty());
    }
}
