/*
 * Robolectric tests of writing, saving, publishing and deleting a poem, run against the Backend
 * rule's server store. WritePoem holds the text and a cover picked through the image cropper, and
 * keeps an unsent draft between screen instances. It hands over to PoemPublishAndSetting, which
 * sets genres, language, age limit and tags and then opens PoemView. Helpers drive each screen as
 * a user would, and the tests then check the stored work field by field, following the screens in
 * the app's own order.
 */
package com.bravilia.android.poem.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.poem.PoemFixture;
import com.bravilia.android.poem.PoemView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WritePoemTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Sets the text outright, replacing whatever the field held.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The cover flow goes from WritePoem to the cropper, from the cropper to an image picker, and
     * back along the same path.
     */
    private static void pickCover(WritePoem write) throws Exception {
        write.findViewById(R.id.writePoemBtnAddCover).performClick();
        // The intent WritePoem started for the cropper; the same intent later matches the result
        // to its request.
        Intent toCropper = Backend.nextScreen(write);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCropper).setup().get();
        File file = File.createTempFile("cover", ".png");
        file.deleteOnExit();
        // A small 9 by 16 RGB PNG is written to a temp file to be the picked image.
        ImageIO.write(new BufferedImage(9, 16, BufferedImage.TYPE_INT_RGB), "png", file);
        // The picker the cropper started is answered first, with the file's uri, so the cropper
        // sets its own result before that result is passed on.
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The cropper's result code and intent then reach WritePoem as the answer to its request.
        shadowOf(write).receiveResult(toCropper, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** ticks genres in the genre panel by their place in the list, as a user taps them */
    private static void chooseGenres(PoemPublishAndSetting publish, int... positions) {
        publish.findViewById(R.id.poemPublishEtGenre).performClick();
        RecyclerView genres = publish.findViewById(R.id.poemPublishRvGenreList);
        // Laid out in a 480 by 4000 box so the checkbox rows get view holders; a position without
        // one would throw below.
        genres.measure(0, 0);
        genres.layout(0, 0, 480, 4000);
        for (int p : positions) ((CheckBox) genres.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.checkBox)).setChecked(true);
        publish.findViewById(R.id.poemPublishBtnConfirmGenre).performClick();
    }

    /** the poem's page as its author opens it from a list */
    private static PoemView open(Store.Work poem) {
        PoemView view = Robolectric.buildActivity(PoemView.class, new Intent().putExtra("poemId", String.valueOf(poem.id))
                .putExtra("poemUserId", String.valueOf(poem.userId))).setup().get();
        // The poem has loaded once the progress block is gone.
        Backend.waitUntil("the poem", () -> view.findViewById(R.id.poemViewRlPb).getVisibility() == View.GONE);
        return view;
    }

    private static Store.Work onlyPoemOf(Store store, Store.User u) {
        List<Store.Work> mine = new ArrayList<>();
        for (Store.Work w : store.works("poem")) if (w.userId == u.id) mine.add(w);
        // Fails unless the user has exactly one poem, so a test can find its own work without
        // knowing its id.
        assertEquals(1, mine.size());
        return mine.get(0);
    }

    @Test
    public void writesANewPoemWithACoverKeepsTheDraftAndPublishesItWithItsSettings() throws Exception {
        Store store = backend.server.store();
        Store.User writer = store.addUser("writer", "writer@example.org", "secret123");
        // The fixture adds the poet and two published poems, so the writer's poem is not the only
        // one in the store.
        new PoemFixture(store);
        PoemFixture.logIn(writer);
        ActivityController<WritePoem> first = Robolectric.buildActivity(WritePoem.class).setup();
        type(first.get(), R.id.writePoemEtTitle, "Rain");
        type(first.get(), R.id.writePoemEtText, "Rain on the roof\nall night long");
        pickCover(first.get());
        // The first screen closes without saving, and the draft must survive on the device.
        first.pause().stop().destroy();

        WritePoem write = Robolectric.buildActivity(WritePoem.class).setup().get();
        // A fresh WritePoem restores the title, text and cover from that draft.
        assertEquals("Rain", text(write, R.id.writePoemEtTitle));
        assertEquals("Rain on the roof\nall night long", text(write, R.id.writePoemEtText));
        assertEquals(View.VISIBLE, write.findViewById(R.id.writePoemCover).getVisibility());
        write.findViewById(R.id.writePoemBtnPublish).performClick();

        PoemPublishAndSetting publish = Robolectric.buildActivity(PoemPublishAndSetting.class, Backend.nextScreen(write)).setup().get();
        // Positions 0 and 2 are stored as genres 1 and 3, giving ";1;3;".
        chooseGenres(publish, 0, 2);
        ViewGroup languages = publish.findViewById(R.id.poemPublishLlLanguageButtons);
        // The language row is searched by its label, and Deutsch is stored as "23".
        for (int i = 0; i < languages.getChildCount(); i++)
            if (((TextView) languages.getChildAt(i)).getText().toString().equals("Deutsch")) languages.getChildAt(i).performClick();
        ((CheckBox) publish.findViewById(R.id.poemPublishCbLimitAge)).setChecked(true);
        ViewGroup tags = publish.findViewById(R.id.tagsChipsInput);
        ((EditText) tags.getChildAt(tags.getChildCount() - 1)).setText("rain ");
        publish.findViewById(R.id.poemPublishBtnSave).performClick();

        // Saving opens the new poem's page with its id.
        Intent shown = Backend.nextScreen(publish);
        assertEquals(PoemView.class.getName(), shown.getComponent().getClassName());
        Store.Work poem = onlyPoemOf(store, writer);
        assertEquals(String.valueOf(poem.id), shown.getStringExtra("poemId"));
        assertEquals("publish", poem.status);
        assertEquals("Rain on the roof\nall night long", poem.text);
        assertEquals(";1;3;", poem.genres);
        assertEquals("23", poem.lang);
        assertEquals("1", poem.ageStatus);
        assertEquals("[\"#rain\"]", poem.tags);
        assertNotEquals("", poem.cover);
        // After publishing, the settings_poem prefs are empty, so the local draft is gone.
        assertTrue(publish.getSharedPreferences("settings_poem", 0).getAll().isEmpty());
    }

    @Test
    public void savesADraftAndItsCoverThenPublishesChangesSettingsUnpublishesAndDeletesIt() throws Exception {
        Store store = backend.server.store();
        PoemFixture fx = new PoemFixture(store);
        PoemFixture.logIn(fx.poet);
        ActivityController<WritePoem> controller = Robolectric.buildActivity(WritePoem.class).setup();
        type(controller.get(), R.id.writePoemEtTitle, "Snow");
        type(controller.get(), R.id.writePoemEtText, "White");
        // Save sends the draft to the server, after which the screen holds the stored poem.
        controller.get().findViewById(R.id.writePoemBtnSave).performClick();
        Backend.waitUntil("the saved draft", () -> controller.get().poem != null);
        // Recreating must keep that poem so that the next save updates it rather than adding
        // another.
        controller.recreate();
        type(controller.get(), R.id.writePoemEtText, "White and still");
        pickCover(controller.get());
        controller.get().findViewById(R.id.writePoemBtnSave).performClick();
        // works("poem") lists the new poem first, ahead of the fixture's two.
        Backend.waitUntil("the update", () -> store.works("poem").get(0).text.equals("White and still"));
        Store.Work snow = store.works("poem").get(0);
        assertNotEquals("", snow.cover);
        assertEquals("unpublish", snow.status);
        // Still three poems, because the second save updated the draft.
        assertEquals(3, store.works("poem").size());

        PoemView view = open(snow);
        // The publish item on a draft's page opens the publish screen.
        PoemFixture.tapMenu(view.findViewById(R.id.poemViewToolBar), R.id.poemViewMenuPublish);
        PoemPublishAndSetting publish = Robolectric.buildActivity(PoemPublishAndSetting.class, Backend.nextScreen(view)).setup().get();
        // Position 4 becomes genre 5.
        chooseGenres(publish, 4);
        publish.findViewById(R.id.poemPublishBtnSave).performClick();
        // The store shows the new status and genres as soon as the poem page is the next screen.
        assertEquals(PoemView.class.getName(), Backend.nextScreen(publish).getComponent().getClassName());
        assertEquals("publish", snow.status);
        assertEquals(";5;", snow.genres);

        PoemView published = open(snow);
        Toolbar menu = published.findViewById(R.id.poemViewToolBar);
        PoemFixture.tapMenu(menu, R.id.poemViewMenuSettings);
        PoemPublishAndSetting settings = Robolectric.buildActivity(PoemPublishAndSetting.class, Backend.nextScreen(published)).setup().get();
        // The settings screen opens with the stored genre filled in as its label.
        assertEquals(settings.getString(R.string.poem_genre_5), text(settings, R.id.poemPublishEtGenre));
        ((CheckBox) settings.findViewById(R.id.poemPublishCbLimitAge)).setChecked(true);
        settings.findViewById(R.id.poemPublishBtnSave).performClick();
        Backend.waitUntil("the settings saved", settings::isFinishing);
        // In settings mode the screen finishes with RESULT_OK and leaves the status as published.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("1", snow.ageStatus);
        assertEquals("publish", snow.status);

        // The same toolbar, on the page that is still open, serves for both unpublish and delete.
        PoemFixture.tapMenu(menu, R.id.poemViewMenuUnpublish);
        Backend.waitUntil("the unpublish", () -> snow.status.equals("unpublish"));
        PoemFixture.tapMenu(menu, R.id.poemViewMenuDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the deletion", published::isFinishing);
        // The work leaves the store, and the fixture's two poems remain.
        assertFalse(store.works.containsKey(snow.id));
        assertEquals(2, store.works("poem").size());
    }

    @Test
    public void aDeletedNewDraftDoesNotComeBack() {
        Store store = backend.server.store();
        Store.User writer = store.addUser("writer", "writer@example.org", "secret123");
        PoemFixture.logIn(writer);
        ActivityController<WritePoem> first = Robolectric.buildActivity(WritePoem.class).setup();
        type(first.get(), R.id.writePoemEtTitle, "Rain");
        type(first.get(), R.id.writePoemEtText, "Rain on the roof");
        // WritePoem's toolbar uses the poem page's delete item id.
        PoemFixture.tapMenu(first.get().findViewById(R.id.writePoemToolBar), R.id.poemViewMenuDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the screen closed", first.get()::isFinishing);
        // The screen closes after the confirmed deletion, and its lifecycle is ended so the next
        // instance starts on its own.
        first.pause().stop().destroy();

        WritePoem write = Robolectric.buildActivity(WritePoem.class).setup().get();
        // An empty title and text show that the deleted draft was not restored.
        assertEquals("", text(write, R.id.writePoemEtTitle));
        assertEquals("", text(write, R.id.writePoemEtText));
    }
}
