/*
 * Drives the chapter editor end to end against the fake backend. It opens the chapter list through
 * the EditChaptersTest fixture, follows the second chapter into EditBlockV3, then formats and
 * links the text, saves and publishes it. It also renames the chapter through EditChapterName and
 * checks how the image button is gated. Each step waits on the shared Store records rather than on
 * fixed delays, so assertions only run once the backend has answered.
 */
package com.bravilia.android.book.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.profile.good.DescriptionPlay;
import com.bravilia.android.profile.settings.RulesActivity;
import com.bravilia.android.support.knife.KnifeText;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditBlockV3Test {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void formatsSavesAndPublishesAChaptersText() {
        EditChaptersTest book = new EditChaptersTest();
        // The fixture's own rule field is not run for this test, so it is pointed at this test's
        // running backend before open() uses it.
        book.backend = backend;
        EditChapters chapters = book.open().get();
        // The row is tapped only after every chapter's blocks are cached, so the editor opens with
        // its data.
        Backend.waitUntil("the chapters' blocks cached", () -> chapters.isFullLoadBook);
        ((RecyclerView) chapters.findViewById(R.id.editChaptersRvChaptersList)).getChildAt(1)
                .findViewById(R.id.editChaptersItemTwoBlock).performClick();
        Intent toEditor = Backend.nextScreen(chapters);
        // Row 1 is the second chapter, "Two", since numbering starts at 0.
        assertEquals(1, toEditor.getIntExtra("numberChapter", -1));
        EditBlockV3 editor = Robolectric.buildActivity(EditBlockV3.class, toEditor).setup().get();
        KnifeText text = editor.findViewById(R.id.editBlockEtText);
        // The stored content "<p>second</p>" reaches the editor as the plain text "second" once
        // loaded.
        Backend.waitUntil("the chapter's text", () -> text.getText().toString().equals("second"));
        assertEquals("Two", ((EditText) editor.findViewById(R.id.editBlockEtTitle)).getText().toString());

        // Selects the whole word, so every style below covers all six letters.
        text.setSelection(0, 6);
        for (int button : new int[]{R.id.editBlockBtnBold, R.id.editBlockBtnItalic, R.id.editBlockBtnUnderline,
                R.id.editBlockBtnStrikeThrough, R.id.editBlockBtnBullet}) {
            editor.findViewById(button).performClick();
        }
        // Undo reverts only the last action, the bullet, and leaves the four character styles in
        // place.
        editor.findViewById(R.id.editBlockBtnUndo).performClick();
        assertFalse(text.contains(KnifeText.FORMAT_BULLET));
        editor.findViewById(R.id.editBlockBtnRedo).performClick();
        assertTrue(text.contains(KnifeText.FORMAT_BULLET));
        // Selects "sec" only, so the link covers the first three letters while "ond" keeps just
        // the styles, as the expected HTML shows.
        text.setSelection(0, 3);
        editor.findViewById(R.id.editBlockBtnAddLink).performClick();
        AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) link.findViewById(R.id.editLink)).setText("example.org");
        link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so the link entered in the dialog is applied before
        // saving.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.editBlockEtTitle)).setText("Chapter Two");
        editor.findViewById(R.id.editBlockBtnSave).performClick();
        // Fetched once and polled below, so the waits rely on the store updating this same record
        // in place.
        Store.Chapter two = book.store.chaptersOf(book.work.id).get(1);
        Backend.waitUntil("the saved text", () -> two.title.equals("Chapter Two"));
        // Passing the content as the message shows the actual HTML if the match fails. The link
        // target is expected with an http scheme in front.
        assertTrue(two.content, two.content.contains("<li dir=\"ltr\"><b><i><u><span style=\"text-decoration:line-through;\"><a href=\"http://example.org\">sec</a>"
                + "</span></u></i></b><b><i><u><span style=\"text-decoration:line-through;\">ond</span></u></i></b></li>"));

        ((Toolbar) editor.findViewById(R.id.editBlockToolBar)).getMenu().performIdentifierAction(R.id.editBlockMenuPublish, 0);
        Backend.waitUntil("the chapter published", () -> two.status.equals("publish"));

        // renamed in the chapter's settings, the chapter keeps its new title through the next save
        ((Toolbar) editor.findViewById(R.id.editBlockToolBar)).getMenu().performIdentifierAction(R.id.editBlockMenuSettingsChapter, 0);
        Intent toSettings = Backend.nextScreen(editor);
        EditChapterName settings = Robolectric.buildActivity(EditChapterName.class, toSettings).setup().get();
        ((EditText) settings.findViewById(R.id.editChapterNameEtTitle)).setText("The Second");
        settings.findViewById(R.id.editChapterNameBtnSave).performClick();
        Backend.waitUntil("the rename", settings::isFinishing);
        // Hands the rename screen's result back to the editor as if the user had returned to it.
        shadowOf(editor).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        text.append(" more");
        editor.findViewById(R.id.editBlockBtnSave).performClick();
        Backend.waitUntil("the saved text", () -> two.content.contains("more"));
        // The title field still reads "Chapter Two", yet the save must keep the name set in the
        // chapter settings.
        assertEquals("The Second", two.title);

        // inserting an image is for Pro users who accepted the image rules
        editor.findViewById(R.id.editBlockBtnAttachImage).performClick();
        // Without Pro, the button leads to DescriptionPlay instead of inserting anything.
        assertEquals(DescriptionPlay.class.getName(), Backend.nextScreen(editor).getComponent().getClassName());
        book.store.setPro(book.work.userId);
        // Logs in again with the updated user so the app sees the Pro status just set.
        LoggedIn.as(book.store.users.get(book.work.userId));
        editor.findViewById(R.id.editBlockBtnAttachImage).performClick();
        Intent toRules = Backend.nextScreen(editor);
        assertEquals(RulesActivity.class.getName(), toRules.getComponent().getClassName());
        // The rules screen is asked for the image rules by this abbreviation.
        assertEquals("book_img", toRules.getStringExtra("abbreviation"));

        // a chapter number past the end closes the editor
        assertTrue(Robolectric.buildActivity(EditBlockV3.class, toEditor.putExtra("numberChapter", 2)).setup().get().isFinishing());
    }
}
