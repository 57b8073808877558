/*
 * Checks book creation under Robolectric with native graphics, from the drawer through CreateBook
 * to EditChapters. The first test shows that the rules screen for "p_book" appears once and is
 * then skipped. The second fills every field of CreateBook, including a cropped cover, and checks
 * both the work the stub server saved and the Book handed to EditChapters. The third shows that a
 * genre ticked and then cancelled is not kept. signIn adds and logs in the writer, text reads a
 * TextView, and picture writes the PNG used as the cropper's source.
 */
package com.bravilia.android.book.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.book.edit.EditChapters;
import com.bravilia.android.home.booksList.BooksList;
import com.bravilia.android.objects.Book;
import com.bravilia.android.profile.settings.RulesActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zentato.ChipsInput;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateBookTest {

    @Rule
    public Backend backend = new Backend();

    /** a signed-in writer, with the prefs the app keeps after logging in */
    public static Store.User signIn(Backend backend) {
        // LoggedIn.as returns the user it was given, so callers can compare ids with the saved
        // work.
        return LoggedIn.as(backend.server.store().addUser("writer", "writer@example.org", "secret123"));
    }

    @Test
    public void theDrawerShowsTheRulesOnceThenOpensTheEditor() {
        signIn(backend);
        BooksList books = Robolectric.buildActivity(BooksList.class).setup().get();
        books.findViewById(R.id.drawerBtnNewBook).performClick();
        Intent toRules = Backend.nextScreen(books);
        assertEquals(RulesActivity.class.getName(), toRules.getComponent().getClassName());
        assertEquals("p_book", toRules.getStringExtra("abbreviation"));

        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class, toRules).setup().get();
        View accept = rules.findViewById(R.id.rulesActivitySuccess);
        // The accept button only becomes visible once the rules text has loaded.
        Backend.waitUntil("the rules", () -> accept.getVisibility() == View.VISIBLE);
        assertEquals(true, text(rules, R.id.rulesActivityTv).trim().endsWith("Publish only books you wrote yourself. No hate, no spam, no stolen texts."));
        accept.performClick();
        assertEquals(CreateBook.class.getName(), Backend.nextScreen(rules).getComponent().getClassName());

        books.findViewById(R.id.drawerBtnNewBook).performClick();
        // A second press of the drawer button goes straight to CreateBook, because the accepted
        // rules are remembered.
        assertEquals(CreateBook.class.getName(), Backend.nextScreen(books).getComponent().getClassName());
    }

    @Test
    public void createsABookWithCoverGenresLanguageAndTags() throws Exception {
        Store.User writer = signIn(backend);
        CreateBook create = Robolectric.buildActivity(CreateBook.class).setup().get();

        create.findViewById(R.id.createBookBtnAddAvatar).performClick();
        Intent toCropper = Backend.nextScreen(create);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCropper).setup().get();
        // The cropper's own image request is answered with the temporary PNG, and the cropper's
        // result is then handed back to CreateBook.
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture())));
        shadowOf(create).receiveResult(toCropper, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        ((EditText) create.findViewById(R.id.createBookEtTitleBook)).setText("The Long Road");
        ((EditText) create.findViewById(R.id.createBookEtDescription)).setText("Two friends walk home.");
        // The description "Two friends walk home." is 22 characters long, so the counter reads
        // 22/2000.
        assertEquals("22/2000", text(create, R.id.createBookEtDescriptionCounter));

        // four genres are one too many; three are taken
        create.findViewById(R.id.createBookEtGenre).performClick();
        RecyclerView genres = create.findViewById(R.id.createBookRvGenreList);
        // Polls until the genre list has bound at least four rows, so that getChildAt(3) exists.
        Backend.waitUntil("the genre list", () -> genres.getChildCount() >= 4);
        for (int i = 0; i < 4; i++) genres.getChildAt(i).findViewById(R.id.checkBox).performClick();
        create.findViewById(R.id.createBookBtnConfirmGenre).performClick();
        // The limit shows up in a snackbar, so the test polls its text for the
        // createBookErrorThree message.
        Backend.waitUntil("the genre limit", () -> create.getString(R.string.createBookErrorThree).equals(text(create, R.id.snackbar_text)));
        genres.getChildAt(3).findViewById(R.id.checkBox).performClick();
        create.findViewById(R.id.createBookBtnConfirmGenre).performClick();
        // Three names joined by ", " split into three parts, and one less than that gives the two
        // separators asserted here.
        assertEquals(2, text(create, R.id.createBookEtGenre).split(", ").length - 1);

        create.findViewById(R.id.createBookEtLanguage).performClick();
        ((LinearLayout) create.findViewById(R.id.createBookLlLanguageButtons)).getChildAt(5).performClick();
        assertEquals("Deutsch", text(create, R.id.createBookEtLanguage));
        ((Spinner) create.findViewById(R.id.createBookSpinnerStatus)).setSelection(1);
        ((Spinner) create.findViewById(R.id.createBookSpinnerCopyright)).setSelection(1);
        create.findViewById(R.id.createBookCbLimitAge).performClick();
        ChipsInput tags = create.findViewById(R.id.tagsChipsInput);
        // The ChipsInput's last child is its text field, and typing a word followed by a space
        // turns that word into a chip.
        EditText tagText = (EditText) tags.getChildAt(tags.getChildCount() - 1);
        tagText.append("road ");
        tagText.append("friends ");
        assertEquals(2, tags.getSelectedChipList().size());

        create.findViewById(R.id.createBookBtnSave).performClick();
        Intent toChapters = Backend.nextScreen(create);
        assertEquals(EditChapters.class.getName(), toChapters.getComponent().getClassName());
        Store.Work w = backend.server.store().works("book").get(0);
        assertEquals("The Long Road", w.title);
        assertEquals("Two friends walk home.", w.text);
        // Three genres are stored as ";a;b;c;", and split drops the trailing empty string, leaving
        // the leading empty string plus three parts, which makes 4.
        assertEquals(4, w.genres.split(";").length);
        assertEquals("23", w.lang);
        assertEquals("complete", w.statusBook);
        assertEquals("1", w.ageStatus);
        assertEquals("creative_commons", w.copyright);
        // The tags are saved as a JSON array, each with a leading "#".
        assertEquals("[\"#road\",\"#friends\"]", w.tags);
        // A new book is saved unpublished until it gets chapters.
        assertEquals("unpublish", w.status);
        assertEquals(writer.id, w.userId);
        try (InputStream in = new URL(backend.server.url() + "/uploads/user_" + writer.id + "/covers/" + w.cover).openStream()) {
            assertNotNull(ImageIO.read(in));
        }
        Book book = toChapters.getParcelableExtra("book");
        assertEquals(w.id, book.getBookId());
        assertTrue(book.getCover(), book.getCover().endsWith("/uploads/user_" + writer.id + "/covers/" + w.cover));
        // The Book passed to EditChapters carries the new work's id, its cover URL under the
        // writer's covers folder, and the same genre names as the field.
        assertEquals(text(create, R.id.createBookEtGenre), book.getGenreNames());
        assertTrue(create.isFinishing());
    }

    @Test
    public void aGenreTickedThenCancelledIsNotSaved() {
        signIn(backend);
        CreateBook create = Robolectric.buildActivity(CreateBook.class).setup().get();
        ((EditText) create.findViewById(R.id.createBookEtTitleBook)).setText("The Long Road");
        create.findViewById(R.id.createBookEtGenre).performClick();
        RecyclerView genres = create.findViewById(R.id.createBookRvGenreList);
        Backend.waitUntil("the genre list", () -> genres.getChildCount() >= 2);
        genres.getChildAt(0).findViewById(R.id.checkBox).performClick();
        // Row 0 is confirmed and saved as ";1;".
        create.findViewById(R.id.createBookBtnConfirmGenre).performClick();
        create.findViewById(R.id.createBookEtGenre).performClick();
        genres.getChildAt(1).findViewById(R.id.checkBox).performClick();
        // Row 1 is ticked but then cancelled, so it is dropped from the saved genres.
        create.findViewById(R.id.createBookBtnCancelGenre).performClick();

        create.findViewById(R.id.createBookBtnSave).performClick();
        assertEquals(EditChapters.class.getName(), Backend.nextScreen(create).getComponent().getClassName());
        assertEquals(";1;", backend.server.store().works("book").get(0).genres);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static File picture() throws Exception {
        // The temporary file is deleted when the JVM exits, and it holds a blank 70x100 PNG.
        File file = File.createTempFile("cover", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(70, 100, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
